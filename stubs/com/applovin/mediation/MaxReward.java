// Stand-in for AppLovin MAX's reward: what a finished rewarded ad grants.
package com.applovin.mediation;

/**
 * Empty here; the SDK's MaxReward is an interface giving a label and amount.
 */
public class MaxReward {
}
