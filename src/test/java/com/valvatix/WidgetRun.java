/*
 * Runs the widget end to end under Robolectric and prints what it shows. It reads the user data
 * file, starts the local backend on it, and commits the login flag, user id, user name and backend
 * URL into the widget preferences before WidgetHost.update draws the widget. It then prints the
 * view tree and clicks the login and quick-scheduler buttons in turn, building whichever activity
 * each click started.
 */
package com.valvatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvatix.backend.BackendStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: the backend stand-in, the widget data as the app's Flutter side
 * stores it, the widget update, then a click on each button and the activity that it opens.
 * Settings: -Ddata, -DuserId, -DuserName, -DloggedIn.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRun {
    @Test
    public void run() throws Exception {
        // The default path is relative to the working directory the test runs in.
        String users = new String(Files.readAllBytes(Paths.get(System.getProperty("data", "stubs/backend-users.json"))),
                StandardCharsets.UTF_8);
        // The try-with-resources stops the backend server only after both clicks, so activities
        // started by a click can still reach it.
        try (BackendStandIn backend = new BackendStandIn(users)) {
            // commit() writes synchronously, so the data is in place before the update reads it.
            // parseBoolean gives false for any value but "true" in any case, so -DloggedIn=yes
            // means logged out.
            WidgetHost.widgetData().edit()
                    .putBoolean("_isloggedin", Boolean.parseBoolean(System.getProperty("loggedIn", "true")))
                    .putString("_userid", System.getProperty("userId", "growing"))
                    .putString("_username", System.getProperty("userName", "Grace"))
                    .putString("_baseurl", backend.baseUrl())
                    .commit();
            View widget = WidgetHost.update();
            System.out.println("Widget as drawn:");
            print(widget, "  ");
            for (int button : new int[] {R.id.login_button, R.id.quick_scheduler_button}) {
                widget.findViewById(button).performClick();
                // getNextStartedActivity removes the intent it returns, so each click sees only
                // what that click started, or null if it started nothing.
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent == null) {
                    System.out.println("Click on " + name(widget.findViewById(button)) + " opens nothing");
                    continue;
                }
                // The activity class is loaded by the name in the intent's component and given
                // that same intent. setup() takes it through create, start and resume, so
                // getIntent() below returns the sent intent.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                System.out.println("Click on " + name(widget.findViewById(button)) + " sent " + intent
                        + "\n  started " + activity.getClass().getName() + " with data " + activity.getIntent().getData());
            }
        }
    }

    /**
     * Only views with an id are printed and indent their children. A view without an id is
     * skipped, but its children are still visited at the same indent. For example, an unnamed
     * layout holding a TextView with an id prints the TextView at the caller's indent.
     */
    private static void print(View view, String indent) {
        if (view.getId() != View.NO_ID) {
            System.out.println(indent + name(view)
                    + (view.getVisibility() == View.VISIBLE ? " visible" : view.getVisibility() == View.GONE ? " gone" : " invisible")
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /**
     * getResourceEntryName throws for an id the resources don't know, so this is only called for
     * views that carry one.
     */
    private static String name(View view) {
        return view.getResources().getResourceEntryName(view.getId());
    }
}
