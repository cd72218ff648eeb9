// Stand-in for the Android half of a Flutter home-widget plug-in, which no registry here serves:
// hands each widget update on with the SharedPreferences that the app's Flutter side writes.
package es.antonborri.home_widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class HomeWidgetProvider extends android.appwidget.AppWidgetProvider {
    /** The preferences file that holds the widget data. */
    public static final String PREFERENCES = "HomeWidgetPreferences";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        onUpdate(context, appWidgetManager, appWidgetIds,
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
    }

    public abstract void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds,
                                  SharedPreferences widgetData);
}
