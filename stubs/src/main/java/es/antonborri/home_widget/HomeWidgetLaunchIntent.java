// Stand-in for the Flutter home-widget plug-in's launch-intent helper, which no registry here
// serves: makes the PendingIntent that opens an activity of the app, with an optional uri.
package es.antonborri.home_widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class HomeWidgetLaunchIntent {
    public static final HomeWidgetLaunchIntent INSTANCE = new HomeWidgetLaunchIntent();

    private HomeWidgetLaunchIntent() {
    }

    public PendingIntent getActivity(Context context, Class<? extends Activity> activityClass, Uri uri) {
        // Sets no action on the intent, unlike the plug-in, which sets its launch action.
        Intent intent = new Intent(context, activityClass);
        intent.setData(uri);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
