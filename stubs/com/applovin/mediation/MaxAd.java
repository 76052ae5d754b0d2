// Stand-in for AppLovin MAX's loaded ad: its unit id and the revenue it pays when shown.
package com.applovin.mediation;

/**
 * A class built by the ad here; in AppLovin MAX, MaxAd is an interface.
 */
public class MaxAd {
    private final String adUnitId;
    private final double revenue;

    public MaxAd(String adUnitId, double revenue) {
        this.adUnitId = adUnitId;
        this.revenue = revenue;
    }

    public double getRevenue() {
        return revenue;
    }

    @Override
    public String toString() {
        return "MaxAd " + adUnitId;
    }
}
