/*
 * Keeps a home-screen widget up to date: on each update it fetches two counts through a
 * repository, stores them in the widget's shared preferences, then redraws every widget instance
 * from those stored values. fetchAndStoreCounts checks the login flag, user id and base URL,
 * chains the scheduled-posts fetch into the followers fetch, writes both counts and calls its
 * Completion. onUpdate does all drawing inside that Completion, so the views read the counts that
 * were just stored. If a precondition fails, the Completion runs at once and the widgets show
 * whatever counts were stored before.
 */
package com.valvatix;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.valvatix.api.AnalyticsRepository;

import es.antonborri.home_widget.HomeWidgetLaunchIntent;
import es.antonborri.home_widget.HomeWidgetProvider;

/**
 * Implementation of App Widget functionality.
 */
public final class AppWidgetProvider extends HomeWidgetProvider {
    /**
     * One repository per provider instance, shared by both chained fetches.
     */
    private final AnalyticsRepository repository = new AnalyticsRepository();

    private final void fetchAndStoreCounts(
            final SharedPreferences widgetData,
            final Completion completion
    ) {
        boolean isLoggedIn = widgetData.getBoolean("_isloggedin", false);

        // Each early exit still calls the completion, so the widgets are redrawn even when nothing
        // can be fetched.
        if (!isLoggedIn) {
            completion.onComplete();

            return;
        }
        final String userid = widgetData.getString("_userid", null);
        // A missing or empty user id stops the fetch and leaves the stored counts unchanged.
        if (userid == null || userid.length() == 0) {
            completion.onComplete();

            return;
        }
        final String baseUrl = widgetData.getString("_baseurl", null);

        if (baseUrl == null || baseUrl.length() == 0) {
            completion.onComplete();

            return;
        }

        // The followers request starts only inside the queue-count callback, so both results are
        // in hand when the editor writes them together.
        repository.fetchScheduledPostsCount(baseUrl, userid, new AnalyticsRepository.Callback<Integer>() {
            @Override
            public void onResult(final Integer queueCount) {
                repository.fetchFollowersCount(baseUrl, userid, new AnalyticsRepository.Callback<Integer>() {
                    @Override
                    public void onResult(final Integer followerCountChange) {
                        SharedPreferences.Editor editor = widgetData.edit();
                        // A null result is stored as 0, so the widget shows 0 rather than an older
                        // count.
                        if (queueCount != null) {
                            editor.putInt("_queuecount", queueCount);
                        } else {
                            editor.putInt("_queuecount", 0);
                        }
                        if (followerCountChange != null) {
                            editor.putInt("_followercount", followerCountChange);
                        } else {
                            editor.putInt("_followercount", 0);
                        }

                        // commit() finishes writing before the completion runs, so the getInt
                        // reads in onUpdate see these new values.
                        editor.commit();

                        completion.onComplete();
                    }
                });
            }
        });
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, final SharedPreferences widgetData) {
        // Views are built only after the fetch chain has finished or been skipped.
        this.fetchAndStoreCounts(widgetData, new Completion() {
            @Override
            public void onComplete() {
                for (int widgetId : appWidgetIds) {

                    // Each widget id gets a fresh RemoteViews with the same layout and the same
                    // stored data.
                    RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.widget_layout
                    );

                    views.setOnClickPendingIntent(R.id.login_button,
                            HomeWidgetLaunchIntent.INSTANCE.getActivity(
                            context,
                            MainActivity.class,
                            null
                        )
                    );

                    // The login flag decides which of the two content groups is visible.
                    boolean isLoggedIn = widgetData.getBoolean("_isloggedin", false);

                    if (isLoggedIn) {

                        views.setViewVisibility(R.id.logged_in_content, View.VISIBLE);
                        views.setViewVisibility(R.id.logged_out, View.GONE);

                        String username = widgetData.getString("_username", null);

                        if (username == null) {
                            username = "";
                        }

                        views.setTextViewText(R.id.username, username);

                        int queueCount = widgetData.getInt("_queuecount", 0);

                        // The chevron shows only for an empty queue.
                        if (queueCount == 0) {
                            views.setViewVisibility(R.id.right_chevron, View.VISIBLE);
                        } else {
                            views.setViewVisibility(R.id.right_chevron, View.GONE);
                        }

                        views.setTextViewText(R.id.queue_count,
                            String.valueOf(queueCount)
                        );

                        int followerCountChange = widgetData.getInt("_followercount", 0);

                        // Non-negative values get a leading plus: 5 becomes "+5" and 0 becomes
                        // "+0", while -3 stays "-3" because String.valueOf keeps the minus sign.
                        views.setTextViewText(R.id.follower_count,
                            followerCountChange >= 0 ?
                            "+" + followerCountChange :
                                String.valueOf(followerCountChange
                            )
                        );

                        // When the change is zero, neither branch runs, so both arrows keep the
                        // visibility set by the layout.
                        if (followerCountChange > 0) {
                            views.setViewVisibility(R.id.down_arrow, View.GONE);
                            views.setViewVisibility(R.id.up_arrow, View.VISIBLE);
                        } else if (followerCountChange < 0) {
                            views.setViewVisibility(R.id.down_arrow, View.VISIBLE);
                            views.setViewVisibility(R.id.up_arrow, View.GONE);
                        }

                        // This button opens MainActivity with the given URI in the launch intent,
                        // unlike the login button, which passes no URI.
                        views.setOnClickPendingIntent(R.id.quick_scheduler_button,
                            HomeWidgetLaunchIntent.INSTANCE.getActivity(
                                context,
                                MainActivity.class,
                                Uri.parse("homeWidgetExample://launchquickscheduler")
                            )
                        );
                    } else {
                        // When logged out, the username is cleared and the stored counts are left
                        // untouched.
                        views.setViewVisibility(R.id.logged_out, View.VISIBLE);
                        views.setTextViewText(R.id.username, "");
                        views.setViewVisibility(R.id.logged_in_content, View.GONE);
                    }

                    appWidgetManager.updateAppWidget(widgetId, views);
                }
            }
        });
    }

    /**
     * Called by fetchAndStoreCounts once it has stored the counts or decided not to fetch.
     */
    public static interface Completion {
        public void onComplete();
    }
}
