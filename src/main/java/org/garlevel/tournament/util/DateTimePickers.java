/*
 * Opens a date-and-time wheel picker dialog over a fragment activity, starting at a given
 * millisecond time, and reports the chosen time to the caller's listener.
 */
package org.garlevel.tournament.util;

import android.support.v4.app.FragmentActivity;

import com.synodor.library.util.ContextUtil;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import org.garlevel.tournament.R;

public class DateTimePickers {

    public static void create(FragmentActivity context, int title, long defaultTime, OnDateSetListener listener) {
        // Resolves the title from a string resource id, then delegates to the String overload.
        create(context, context.getString(title), defaultTime, listener);
    }

    public static void create(FragmentActivity context, String title, long defaultTime, OnDateSetListener listener) {
        // Type.ALL shows the full date and time wheels. The theme colour is read from the
        // activity's colorPrimary attribute. setTitleStringId takes the already-resolved title
        // text here, not an id.
        TimePickerDialog dialog = new TimePickerDialog.Builder()
                .setCallBack(listener)
                .setTitleStringId(title)
                .setCurrentMillseconds(defaultTime)
                .setType(Type.ALL)
                .setThemeColor(ContextUtil.getColor(context, R.attr.colorPrimary))
                .setWheelItemTextSize(17)
                .build();
        // Attaches through the support fragment manager, so the activity must be able to commit
        // fragments at this point.
        dialog.show(context.getSupportFragmentManager(), "DateTimePickers");
    }
}
