package com.telsaro;

import com.telsaro.android.AndroidAppActivity;

/**
 * The app's launcher activity.
 */
public class MainActivity extends AndroidAppActivity {
}
