/*
 * Gives the widget tests the widget preferences and a way to run one update and read back the
 * drawn view; it has only static members.
 */
package com.valvatix;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.valvatix.api.RetrofitClient;

import es.antonborri.home_widget.HomeWidgetProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import retrofit2.Retrofit;

/** Plays the home screen's part: binds a widget to AppWidgetProvider and hands it the update. */
final class WidgetHost {
    private WidgetHost() {
    }

    /** The widget data, where the app's Flutter side stores it. */
    static SharedPreferences widgetData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(HomeWidgetProvider.PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Sends APPWIDGET_UPDATE to a new widget and returns its view once redrawn. Retrofit calls back
     * on OkHttp's threads here, so when the update started a fetch, the redraw is waited for.
     */
    static View update() throws InterruptedException {
        ShadowAppWidgetManager manager =
                shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // A real host inflates the layout anew on each full update, so each redraw is a new view.
        manager.setAlwaysRecreateViewsDuringUpdate(true);
        // Compared in the loop below: getRetrofit() returning an instance other than this one is
        // what makes update() wait.
        Retrofit before = RetrofitClient.getRetrofit();
        int widgetId = manager.createWidget(AppWidgetProvider.class, R.layout.widget_layout);
        View initial = manager.getViewFor(widgetId);
        // Waiting gives up after 10 seconds, and the view is then read as it stands.
        long deadline = System.currentTimeMillis() + 10_000;
        // Loops only while getRetrofit() returns a new instance and the view is still the first
        // one, so it stops at the first redraw.
        while (RetrofitClient.getRetrofit() != before && manager.getViewFor(widgetId) == initial
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Runs anything posted to the main looper, such as a redraw from a callback, before the
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getViewFor(widgetId);
    }
}
