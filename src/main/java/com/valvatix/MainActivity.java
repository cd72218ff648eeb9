package com.valvatix;

import io.flutter.embedding.android.e_2;

/**
 * Main activity of the app, opened from the widget's buttons.
 */
public final class MainActivity extends e_2 {
}
