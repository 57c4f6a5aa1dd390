/*
 * Immutable holder for the account id, access token and username taken from the token reply.
 */
package com.brivelin.source.instagram;

class InstagramUser {
  final String id;
  final String accessToken;
  final String nickname;

  InstagramUser(String id, String accessToken, String nickname) {
    this.id = id;
    this.accessToken = accessToken;
    this.nickname = nickname;
  }
}
