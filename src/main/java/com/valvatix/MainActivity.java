package com.valvatix;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Main activity of the app, opened from the widget's buttons.
 */
public final class MainActivity extends FlutterActivity {
}
