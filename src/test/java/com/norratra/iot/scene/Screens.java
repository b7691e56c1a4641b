/*
 * Test steps that drive the app's screens under Robolectric. next builds the activity the app just
 * started and keeps its controller in open. close waits for that screen to finish, then takes it
 * through pause, stop and destroy, and back also hands its result to the parent. A screen given to
 * close or back must have come from next, or open.remove returns null and the call fails. The view
 * helpers wait until a view exists before using it.
 */
package com.norratra.iot.scene;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratra.iot.AppTestBase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps between the scene and room screens: opening what the app started, and coming back. */
public abstract class Screens extends AppTestBase {

    /**
     * Controllers of the screens opened through next, keyed by activity, so close can end their
     * lifecycle; entries are removed only by close.
     */
    private final Map<Activity, ActivityController<? extends Activity>> open = new HashMap<>();

    /** Binds a new GSM device of the type (as imei numbers them) to the signed-in user and returns its IMEI. */
    protected String bindDevice(int type) {
        String imei = imei(type);
        bind(imei);
        return imei;
    }

    /** Like follow, but keeps the screen's controller so that leaving it runs its onDestroy. */
    protected <T extends Activity> T next(Class<T> expected) {
        // The intent is the app's next started activity, taken through started with the expected
        // class; setup runs create, start, postCreate, resume and visible before the activity is
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(expected, started(shadowOf(app)::getNextStartedActivity, expected)).setup();
        open.put(controller.get(), controller);
        return controller.get();
    }

    /** Once the screen has finished, Android destroys it. */
    protected void close(Activity screen) {
        waitFor(screen::isFinishing);
        open.remove(screen).pause().stop().destroy();
    }

    /** The child screen has finished: it is destroyed and its result reaches its parent. */
    protected void back(Activity parent, Activity child) {
        close(child);
        // receiveResult finds the request code by the child's starting intent, so the parent must
        // have started this child for a result.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Clicks a view once it is shown (fragments come in after their transaction runs). */
    protected static void tap(Activity screen, int id) {
        waitFor(() -> screen.findViewById(id) != null);
        screen.findViewById(id).performClick();
    }

    /**
     * Fails the test with the position in the message when AppTestBase.row gives null.
     */
    protected static View row(RecyclerView list, int position) {
        View row = AppTestBase.row(list, position);
        assertNotNull("no row " + position, row);
        return row;
    }

    protected static View row(Activity screen, int listId, int position) {
        waitFor(() -> screen.findViewById(listId) != null);
        return row((RecyclerView) screen.findViewById(listId), position);
    }

    protected static String label(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String label(Activity screen, int id) {
        return label(screen.getWindow().getDecorView(), id);
    }

    /** The view showing this text, under root, or null. */
    protected static View find(View root, String text) {
        // contentEquals compares characters, so styled or spannable text still matches; the match
        // is exact and case-sensitive.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // The loop test doubles as the ViewGroup check, so a leaf ends the search; children are
        // searched in order, depth first, and the first match wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
