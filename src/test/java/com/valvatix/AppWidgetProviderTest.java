/*
 * Drives AppWidgetProvider through WidgetHost against a local backend that serves USERS, then
 * checks the redrawn widget views and the counts written back to the widget preferences. update()
 * stores the login state, user id and base URL before each update. Every test starts its own
 * backend, which stopBackend closes afterwards.
 */
package com.valvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.valvatix.backend.BackendStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetProviderTest {
    /**
     * Per user id, lists scheduled post times and daily follower counts. For "up", the tests
     * expect a queue of 2 of its 3 posts (one lies in the past) and +10, the last count 20 minus
     * the first 10. For "down", they expect a queue of 0 and -3, that is 47 minus 50.
     */
    private static final String USERS = "{"
            + "\"up\": {\"scheduledPosts\": [\"2000-01-01T00:00:00Z\", \"2999-01-01T00:00:00Z\","
            + " \"2999-02-01T00:00:00Z\"], \"dailyFollowers\": [10, 15, 12, 20]},"
            + "\"down\": {\"scheduledPosts\": [\"2000-01-01T00:00:00Z\"], \"dailyFollowers\": [50, 49, 47]}}";

    private BackendStandIn backend;
    private View widget;

    /** Starts the backend, stores the widget data as the app's Flutter side does, and updates. */
    private void update(boolean loggedIn, String userId) throws Exception {
        backend = new BackendStandIn(USERS);
        // The base URL points the widget's requests at this test's backend.
        WidgetHost.widgetData().edit()
                .putBoolean("_isloggedin", loggedIn)
                .putString("_userid", userId)
                .putString("_username", "Ada")
                .putString("_baseurl", backend.baseUrl())
                .commit();
        // Keeps the redrawn view for the text and visibility helpers below.
        widget = WidgetHost.update();
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    private String text(int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return widget.findViewById(id).getVisibility();
    }

    @Test
    public void loggedInWithGrowingFollowersShowsCountsAndUpArrow() throws Exception {
        update(true, "up");
        assertEquals(View.VISIBLE, visibility(R.id.logged_in_content));
        assertEquals(View.GONE, visibility(R.id.logged_out));
        assertEquals("Ada", text(R.id.username));
        assertEquals("2", text(R.id.queue_count));
        // The tests expect the chevron only when the queue is empty, as the next test checks.
        assertEquals(View.GONE, visibility(R.id.right_chevron));
        assertEquals("+10", text(R.id.follower_count));
        assertEquals(View.VISIBLE, visibility(R.id.up_arrow));
        assertEquals(View.GONE, visibility(R.id.down_arrow));
        // The fetched counts are also written back to the widget preferences.
        assertEquals(2, WidgetHost.widgetData().getInt("_queuecount", -1));
        assertEquals(10, WidgetHost.widgetData().getInt("_followercount", -1));
    }

    @Test
    public void loggedInWithFallingFollowersAndEmptyQueueShowsChevronAndDownArrow() throws Exception {
        update(true, "down");
        assertEquals("0", text(R.id.queue_count));
        assertEquals(View.VISIBLE, visibility(R.id.right_chevron));
        assertEquals("-3", text(R.id.follower_count));
        assertEquals(View.GONE, visibility(R.id.up_arrow));
        assertEquals(View.VISIBLE, visibility(R.id.down_arrow));
    }

    @Test
    public void loggedOutShowsLoginWithoutFetching() throws Exception {
        update(false, "up");
        assertEquals(View.VISIBLE, visibility(R.id.logged_out));
        assertEquals(View.GONE, visibility(R.id.logged_in_content));
        // The stored username isn't shown when logged out.
        assertEquals("", text(R.id.username));
        // A logged-out widget makes no request.
        assertEquals(0, backend.requests.get());
    }

    @Test
    public void withoutUserIdRedrawsStoredCountsWithoutFetching() throws Exception {
        // Counts stored beforehand are what the widget redraws when it has no user id to fetch
        // for.
        WidgetHost.widgetData().edit().putInt("_queuecount", 4).putInt("_followercount", 0).commit();
        update(true, "");
        assertEquals(0, backend.requests.get());
        assertEquals("4", text(R.id.queue_count));
        assertEquals("+0", text(R.id.follower_count));
        // A change of zero shows "+0" and neither arrow.
        assertEquals(View.GONE, visibility(R.id.up_arrow));
        assertEquals(View.GONE, visibility(R.id.down_arrow));
    }

    @Test
    public void backendErrorOrFailureStoresAndShowsZero() throws Exception {
        // Seeding 7s shows that the zeros below were written by the failed update.
        WidgetHost.widgetData().edit().putInt("_queuecount", 7).putInt("_followercount", 7).commit();
        update(true, "unknown");
        // Both requests for the unknown user reach the backend and are counted.
        assertEquals(2, backend.requests.get());
        assertEquals("0", text(R.id.queue_count));
        assertEquals("+0", text(R.id.follower_count));
        assertEquals(0, WidgetHost.widgetData().getInt("_followercount", -1));

        // A backend that is gone: both requests fail to connect.
        backend.close();
        WidgetHost.widgetData().edit().putInt("_queuecount", 7).putInt("_followercount", 7).commit();
        // Calls WidgetHost directly, so no new backend is started.
        widget = WidgetHost.update();
        assertEquals("0", text(R.id.queue_count));
        assertEquals(0, WidgetHost.widgetData().getInt("_followercount", -1));
    }

    @Test
    public void buttonsOpenMainActivity() throws Exception {
        update(true, "up");
        widget.findViewById(R.id.login_button).performClick();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        // The login button opens MainActivity with no data.
        assertNull(login.getData());

        widget.findViewById(R.id.quick_scheduler_button).performClick();
        Intent quickScheduler = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), quickScheduler.getComponent().getClassName());
        // The quick scheduler button opens MainActivity with this URI as its data.
        assertEquals(Uri.parse("homeWidgetExample://launchquickscheduler"), quickScheduler.getData());
    }
}
