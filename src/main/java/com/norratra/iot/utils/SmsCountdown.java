/*
 * Keeps one countdown for the whole process and shows it on whichever button called start last.
 * start disables the button and schedules tick once a second on the main looper. tick lowers
 * countdownSeconds and shows "Ns"; at zero it restores the button's saved label and goes back to
 * idle. The button is held through a weak reference, so a destroyed screen's button can go while
 * the count goes on.
 */
package com.norratra.iot.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * The one 60 s wait between two SMS code requests, shared by every screen that asks for a code.
 * countdownSeconds is 60 while idle; setting it to 0 ends a running countdown at its next tick.
 */
public class SmsCountdown {

    public static int countdownSeconds = 60;

    private static boolean running;
    /**
     * Weak, so that this static field does not keep a finished screen's view alive.
     */
    private static WeakReference<TextView> button = new WeakReference<>(null);
    /**
     * The button's own label, saved when the countdown moves onto it and written back when the
     * countdown ends or moves on.
     */
    private static CharSequence buttonText;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The decrement comes before the check, so an outside reset to 0 ends the countdown at
            // this tick: 0 becomes -1, which is <= 0.
            countdownSeconds--;
            TextView view = button.get();
            if (countdownSeconds <= 0) {
                running = false;
                countdownSeconds = 60;
                if (view != null) {
                    view.setEnabled(true);
                    view.setText(buttonText);
                }
            } else {
                if (view != null) {
                    view.setText(countdownSeconds + "s");
                }
                // Scheduled again only while counting, and start schedules only when nothing is
                // running, so at most one tick is ever waiting.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Shows the countdown on the given button. Returns true when a new countdown starts, false when
     * one is already running (it then only moves to this button).
     */
    public static boolean start(TextView view) {
        TextView previous = button.get();
        if (previous != view) {
            // The screen the countdown leaves gets its button back.
            if (previous != null) {
                previous.setEnabled(true);
                previous.setText(buttonText);
            }
            // Saved before the label is replaced by the seconds, so start must be called while a
            // new button still shows its own label.
            buttonText = view.getText();
            button = new WeakReference<>(view);
        }
        view.setEnabled(false);
        if (running) {
            // A button that joins a running countdown shows the current seconds at once instead of
            // waiting for the next tick.
            view.setText(countdownSeconds + "s");
            return false;
        }
        running = true;
        countdownSeconds = 60;
        view.setText(countdownSeconds + "s");
        handler.postDelayed(tick, 1000);
        return true;
    }
}
