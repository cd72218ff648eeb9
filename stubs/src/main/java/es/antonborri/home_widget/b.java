// Stand-in for the Flutter home-widget plug-in's launch-intent helper, which no registry here
// serves: makes the PendingIntent that opens an activity of the app, with an optional uri.
package es.antonborri.home_widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class b {
    public static final b a = new b();

    private b() {
    }

    public PendingIntent a(Context context, Class<? extends Activity> activityClass, Uri uri) {
        Intent intent = new Intent(context, activityClass);
        intent.setData(uri);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The default-argument form: bit 4 of mask set means no uri. */
    public static PendingIntent b(b self, Context context, Class<? extends Activity> activityClass,
                                  Uri uri, int mask, Object marker) {
        return self.a(context, activityClass, (mask & 4) != 0 ? null : uri);
    }
}
