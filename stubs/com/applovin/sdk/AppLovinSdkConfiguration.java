// Stand-in for the AppLovin SDK's configuration handed over on initialisation.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
