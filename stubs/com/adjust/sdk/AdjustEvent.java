// Stand-in for the Adjust SDK's AdjustEvent: an event token with an optional revenue.
package com.adjust.sdk;

public class AdjustEvent {
    String name;
    private String revenue = "";

    public AdjustEvent(String eventToken) {
        name = "event " + eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = " " + revenue + " " + currency;
    }

    @Override
    public String toString() {
        return name + revenue;
    }
}
