// Stand-in for the Flutter engine's activity, which is not rebuilt here: a plain Activity.
package io.flutter.embedding.android;

/**
 * Starts no Flutter engine, unlike the real FlutterActivity.
 */
public class FlutterActivity extends android.app.Activity {
}
