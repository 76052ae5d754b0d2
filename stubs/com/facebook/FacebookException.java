// Stand-in for Facebook SDK's FacebookException: a failed SDK call.
package com.facebook;

public class FacebookException extends RuntimeException {
}
