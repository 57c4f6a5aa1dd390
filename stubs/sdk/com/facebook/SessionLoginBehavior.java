package com.facebook;

/**
 * Stands in for the Facebook SDK 3.x SessionLoginBehavior (sign-in service, see Session). The
 * stand-in has no Facebook app to sign in through, so it signs in alike whatever the behaviour.
 */
public enum SessionLoginBehavior {
	/**
	 * The SDK's enum also has SSO_WITH_FALLBACK and SSO_ONLY.
	 */
	SUPPRESS_SSO
}
