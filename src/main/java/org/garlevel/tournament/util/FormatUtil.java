/*
 * Turns raw numbers from entries into display text: prices, sex, birth dates or birth ranges,
 * levels, score ranges and elapsed game time. Most methods read string resources through the
 * library's static ContextUtil.context, so it must be set before they run. The range methods treat
 * -1 as an open end. When both ends are -1, they return the caller's nil text unchanged.
 */
package org.garlevel.tournament.util;

import com.synodor.library.util.ContextUtil;
import com.synodor.library.util.DateUtil;

import java.text.DecimalFormat;

import org.garlevel.tournament.R;

public class FormatUtil {

    /**
     * Public and shared across every caller of getPrice.
     */
    public static final DecimalFormat df_0_00 = new DecimalFormat("0.00");
    private static final DecimalFormat df_00 = new DecimalFormat("00");

    public static String getPrice(int price) {
        // Price arrives in hundredths. For example, 1234 becomes 12.34 and is then inserted into
        // the yuan_ template.
        return String.format(ContextUtil.context.getString(R.string.yuan_), df_0_00.format(price / 100d));
    }

    public static String getSex(int sex, String nil) {
        String result = nil;
        // bit 1: female, bit 2: male
        boolean female = (sex & 1) != 0;
        boolean male = (sex & 2) != 0;
        if (female && !male) {
            result = ContextUtil.context.getString(R.string.female);
        } else if (male && !female) {
            result = ContextUtil.context.getString(R.string.male);
        }
        return result;
    }

    public static String getBron(int bron, String nil) {
        // -1 means no birth date, and any other value goes to DateUtil.toBronDate.
        return bron != -1 ? DateUtil.toBronDate(ContextUtil.context, bron) : nil;
    }

    public static String getBron(int min, int max, String nil) {
        // The range method fills the parameter nil, so whichever branch runs, the last assignment
        // is returned. The cases are: min -1 gives before + date(max); max -1 gives after +
        // date(min); equal ends give an age from DateUtil.toAge; anything else gives date~date.
        if (min != -1 || max != -1) {
            if (min == -1) {
                nil = ContextUtil.context.getString(R.string.before) + DateUtil.toBronDate(ContextUtil.context, max) + ContextUtil.context.getString(R.string.bron);
            } else if (max == -1) {
                nil = ContextUtil.context.getString(R.string.after) + DateUtil.toBronDate(ContextUtil.context, min) + ContextUtil.context.getString(R.string.bron);
            } else if (min == max) {
                nil = String.format(ContextUtil.context.getString(R.string.age_), DateUtil.toAge(min));
            } else {
                nil = DateUtil.toBronDate(ContextUtil.context, min) + "~" + DateUtil.toBronDate(ContextUtil.context, max) + ContextUtil.context.getString(R.string.bron);
            }
        }
        return nil;
    }

    public static String getLevel(int level, String nil) {
        String[] levels = ContextUtil.context.getResources().getStringArray(R.array.levels);
        // Any value other than -1 must be a valid index into the levels array, or the lookup
        // throws ArrayIndexOutOfBoundsException.
        return level != -1 ? levels[level] : nil;
    }

    public static String getLevel(int min, int max, String nil) {
        String[] levels = ContextUtil.context.getResources().getStringArray(R.array.levels);
        if (min != -1 || max != -1) {
            if (min == -1) {
                // An open lower end shows the top level with the down suffix. An open upper end
                // shows the bottom level with the up suffix.
                nil = levels[max] + ContextUtil.context.getString(R.string.down);
            } else if (max == -1) {
                nil = levels[min] + ContextUtil.context.getString(R.string.up);
            } else if (min == max) {
                nil = levels[min];
            } else {
                nil = levels[min] + "~" + levels[max];
            }
        }
        return nil;
    }

    public static String getScore(int min, int max, String nil) {
        if (min != -1 || max != -1) {
            if (min == -1) {
                // Each end goes through the sce_ template separately. For example, min 100 and max
                // -1 gives the formatted 100 followed by the up suffix.
                nil = String.format(ContextUtil.context.getString(R.string.sce_), max) + ContextUtil.context.getString(R.string.down);
            } else if (max == -1) {
                nil = String.format(ContextUtil.context.getString(R.string.sce_), min) + ContextUtil.context.getString(R.string.up);
            } else if (min == max) {
                nil = String.format(ContextUtil.context.getString(R.string.sce_), min);
            } else {
                nil = String.format(ContextUtil.context.getString(R.string.sce_), min) + "~" + String.format(ContextUtil.context.getString(R.string.sce_), max);
            }
        }
        return nil;
    }

    public static String gameTime(long time) {
        // Negative durations show as zero instead of producing negative parts.
        if (time < 0) return "0.0";
        // time is in milliseconds. For example, 3723456 gives h=1, m=2, s=3, which prints as
        // "1:2:03".
        long h = time / (1000 * 60 * 60);
        long m = (time / (1000 * 60)) % 60;
        long s = (time / 1000) % 60;
        long mils = (time % 1000) / 100;
        if (h > 0) {
            return String.format("%d:%d:%s", h, m, df_00.format(s));
        } else if (m > 0 || s >= 10) {
            return String.format("%d:%s", m, df_00.format(s));
        } else {
            // Under ten seconds, one tenth is kept: 9500 gives s=9 and mils=5, which prints as
            // "9.5".
            return String.format("%d.%d", s, mils);
        }
    }
}
