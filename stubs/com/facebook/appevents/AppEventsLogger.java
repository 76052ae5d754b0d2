// Stand-in for Facebook SDK's AppEventsLogger: keeps each event in events and logs it.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    /**
     * Shared by every logger and never cleared; the SDK has no such list and sends events off the
     * device.
     */
    public static final List<String> events = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        record(eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        record(eventName + " " + valueToSum);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName + " " + valueToSum + " " + parameters);
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        record("purchase " + amount + " " + currency);
    }

    private static void record(String event) {
        Log.d("AppEventsLogger", event);
        events.add(event);
    }
}
