// Stand-in for Facebook SDK's LoginResult: a finished login; the new token is the current one.
package com.facebook.login;

/**
 * Empty here, while the SDK's LoginResult carries the new access token and the granted
 * permissions.
 */
public class LoginResult {
}
