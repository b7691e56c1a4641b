// Stand-in for utilcode's ActivityUtils (com.blankj:utilcode): finishes activities tracked by Utils.init.
package com.blankj.utilcode.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class ActivityUtils {
    private ActivityUtils() { }

    public static void finishAllActivities() {
        List<Activity> all = new ArrayList<>(Utils.ACTIVITIES);
        for (int i = all.size() - 1; i >= 0; i--) all.get(i).finish();
    }

    /** Finishes the activities above the newest one of the class (and that one too if includeSelf). */
    public static boolean finishToActivity(Class<? extends Activity> clz, boolean includeSelf) {
        List<Activity> all = new ArrayList<>(Utils.ACTIVITIES);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getClass() == clz) {
                for (int j = all.size() - 1; j > i; j--) all.get(j).finish();
                if (includeSelf) all.get(i).finish();
                return true;
            }
        }
        return false;
    }
}
