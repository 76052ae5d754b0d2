// Stand-in for Yandex Mobile Ads' AdError.
package com.yandex.mobile.ads.common;

public class AdError {
}
