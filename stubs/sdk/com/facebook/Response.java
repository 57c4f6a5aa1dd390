/*
 * Holds no graph object or error, unlike the SDK's Response, which carries both.
 */
package com.facebook;

/**
 * Stands in for the Facebook SDK 3.x Response (sign-in service, see Session): the answer to a
 * Request, handed to its callback beside the user; the callers read nothing from it.
 */
public class Response {
	Response() {
	}
}
