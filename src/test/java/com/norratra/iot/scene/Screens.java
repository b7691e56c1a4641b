package com.norratra.iot.scene;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratra.iot.AppTestBase;
import com.norratra.iot.callback.ErrorCallback;
import com.norratra.iot.callback.ResultCallback;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps between the scene and room screens: opening what the app started, and coming back. */
public abstract class Screens extends AppTestBase {

    private final Map<Activity, ActivityController<? extends Activity>> open = new HashMap<>();

    /** A callback for either callback type of CloudApi; the answer is the data, or the error. */
    protected static class Answer<T> implements ResultCallback<T, Throwable>, ErrorCallback<T, Throwable> {
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override
        public void onSuccess(T data) {
            value.set(data == null ? "" : data);
        }

        @Override
        public void onError(Throwable e) {
            value.set(e == null ? new Exception() : e);
        }

        @Override
        public void showError(Throwable e) {
            onError(e);
        }
    }

    /** Runs one of the app's own cloud calls and waits for its answer. */
    @SuppressWarnings("unchecked")
    protected static <T> T call(Consumer<Answer<T>> request) {
        Answer<T> answer = new Answer<>();
        request.accept(answer);
        waitFor(() -> answer.value.get() != null);
        return answer.value.get() instanceof Throwable ? null : (T) answer.value.get();
    }

    /**
     * Binds a new GSM device to the signed-in user, as the add-device confirm does, and returns its
     * IMEI. The cloud knows any IMEI; its last digit picks the type (0 gas, 1 smoke, 2 switch, 3 door).
     */
    protected String bindDevice(int type) {
        String imei = "86" + newPhone() + "0" + type;
        assertNotNull(Screens.<List<String>>call(a -> cloudApi.getDeviceStatusSet(Collections.singleton(imei), a)));
        return imei;
    }

    /** Like follow, but keeps the screen's controller so that leaving it runs its onDestroy. */
    protected <T extends Activity> T next(Class<T> expected) {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor(() -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName())) {
                    found.set(i);
                    return true;
                }
            }
            return false;
        });
        ActivityController<T> controller = Robolectric.buildActivity(expected, found.get()).setup();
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
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Clicks a view once it is shown (fragments come in after their transaction runs). */
    protected static void tap(Activity screen, int id) {
        waitFor(() -> screen.findViewById(id) != null);
        screen.findViewById(id).performClick();
    }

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
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
