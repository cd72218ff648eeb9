package com.valvatix;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.valvatix.api.RetrofitClient;

import es.antonborri.home_widget.d_2;

import okhttp3.OkHttpClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import retrofit2.Retrofit;

/** Plays the home screen's part: binds a widget to AppWidgetProvider and hands it the update. */
final class WidgetHost {
    private WidgetHost() {
    }

    /** The widget data, where the app's Flutter side stores it. */
    static SharedPreferences widgetData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(d_2.PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Sends APPWIDGET_UPDATE to a new widget and returns its view once redrawn. Retrofit calls back
     * on OkHttp's threads here, so a fetch is waited for: the second client has been built, the
     * counts are stored and its call has finished.
     */
    static View update() throws InterruptedException {
        ShadowAppWidgetManager manager =
                shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // A real host inflates the layout anew on each full update.
        manager.setAlwaysRecreateViewsDuringUpdate(true);
        Retrofit before = RetrofitClient.getRetrofit();
        int widgetId = manager.createWidget(AppWidgetProvider.class, R.layout.widget_layout);
        Retrofit first = RetrofitClient.getRetrofit();
        long deadline = System.currentTimeMillis() + 20_000;
        while (first != before && !fetched(first)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the widget was not redrawn");
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getViewFor(widgetId);
    }

    private static boolean fetched(Retrofit first) {
        Retrofit last = RetrofitClient.getRetrofit();
        return last != first && widgetData().contains("_queuecount")
                && ((OkHttpClient) last.callFactory()).dispatcher().runningCallsCount() == 0;
    }
}
