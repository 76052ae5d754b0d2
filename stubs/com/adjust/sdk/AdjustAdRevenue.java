// Stand-in for the Adjust SDK's AdjustAdRevenue: ad revenue from one source.
package com.adjust.sdk;

/**
 * This extends AdjustEvent to reuse its text; the SDK's AdjustAdRevenue is a separate class.
 */
public class AdjustAdRevenue extends AdjustEvent {
    public AdjustAdRevenue(String source) {
        super(source);
        name = "adRevenue " + source;
    }
}
