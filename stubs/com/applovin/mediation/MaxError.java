// Stand-in for AppLovin MAX's error type.
package com.applovin.mediation;

/**
 * Empty here; the SDK's MaxError is an interface giving a code and message.
 */
public class MaxError {
}
