/*
 * Holds the Instagram OAuth endpoints and parameters: the authorize address that returns a code,
 * and the token address with the parameters that trade that code for an access token.
 */
package com.brivelin.source.instagram;

public class InstagramConstants {
    /**
     * The qualified forward reference works because INSTAGRAM_AUTHURL is a compile-time constant,
     * so its value is inlined instead of read before initialization.
     */
    public static final String INSTAGRAM_COMPLETE_AUTHURL = InstagramConstants.INSTAGRAM_AUTHURL +
            "?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=http://www.sample-host.example/"
            + "&response_type=code&display=touch";

    public static final String GET_AUTH_TOKEN_PARAMS = "client_id=YOUR_INSTAGRAM_CLIENT_ID"
            + "&client_secret=YOUR_INSTAGRAM_CLIENT_SECRET"
            + "&redirect_uri=http://www.sample-host.example/"
            + "&grant_type=authorization_code";

    /**
     * These parameters appear in the query string here, and InstagramConnector also posts them in
     * the body together with the code.
     */
    public static final String INSTAGRAM_COMPLETE_TOKENURL = InstagramConstants.INSTAGRAM_TOKENURL + "?" +
            GET_AUTH_TOKEN_PARAMS;

    private static final String INSTAGRAM_AUTHURL = "https://api.instagram.com/oauth/authorize/";
    private static final String INSTAGRAM_TOKENURL = "https://api.instagram.com/oauth/access_token";
    public static final String INSTAGRAM_APIURL = "https://api.instagram.com/v1";
}
