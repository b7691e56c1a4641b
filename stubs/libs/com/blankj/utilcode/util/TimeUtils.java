// Stand-in for utilcode's TimeUtils (com.blankj:utilcode): a friendly description of a past time.
package com.blankj.utilcode.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class TimeUtils {
    private TimeUtils() { }

    /** "刚刚", "n秒前", "n分钟前", "今天HH:mm", "昨天HH:mm", else the full date and time. */
    public static String getFriendlyTimeSpanByNow(long millis) {
        long now = System.currentTimeMillis();
        long span = now - millis;
        if (span >= 0) {
            if (span < 1000) return "刚刚";
            if (span < 60_000) return String.format(Locale.getDefault(), "%d秒前", span / 1000);
            if (span < 3_600_000) return String.format(Locale.getDefault(), "%d分钟前", span / 60_000);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long today = c.getTimeInMillis();
            if (millis >= today) return String.format(Locale.getDefault(), "今天%tR", millis);
            if (millis >= today - 86_400_000L) return String.format(Locale.getDefault(), "昨天%tR", millis);
        }
        // Future times and times before yesterday both get this pattern; utilcode uses %tc for
        // future times and the date alone (%tF) for older ones.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
