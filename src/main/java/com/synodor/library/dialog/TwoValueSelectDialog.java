/*
 * Shows an OK/cancel dialog with two NumberPickers separated by the join text, and on OK passes
 * both picked values to the listener. Each picker gets its own range, start value and formatter.
 * Cancel closes the dialog without calling the listener.
 */
package com.synodor.library.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.synodor.library.R;
import com.synodor.library.util.ViewUtil;

public class TwoValueSelectDialog {

    public static void create(Context context, int title, String join,
                              int min0, int max0, int val0, NumberPicker.Formatter formatter0,
                              int min1, int max1, int val1, NumberPicker.Formatter formatter1,
                              final onTwoValueSelectedListener listener) {
        LinearLayout layout = new LinearLayout(context);
        LayoutInflater.from(context).inflate(R.layout.dialog_two_value_select, layout);
        ((TextView) layout.findViewById(R.id.txtJoin)).setText(join);
        final NumberPicker picker0 = (NumberPicker) layout.findViewById(R.id.picker0);
        // The range is set before the value, so val0 is applied within min0 to max0 rather than
        // the picker's initial range.
        picker0.setMinValue(min0);
        picker0.setMaxValue(max0);
        picker0.setValue(val0);
        picker0.setFormatter(formatter0);
        ViewUtil.fixNumberPickerChangeValueByOne(picker0);
        final NumberPicker picker1 = (NumberPicker) layout.findViewById(R.id.picker1);
        picker1.setMinValue(min1);
        picker1.setMaxValue(max1);
        picker1.setValue(val1);
        picker1.setFormatter(formatter1);
        ViewUtil.fixNumberPickerChangeValueByOne(picker1);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Values are read at click time, so they reflect each picker's last
                        // position rather than val0 and val1.
                        listener.onTwoValueSelected(dialog, picker0.getValue(), picker1.getValue());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Must not be null. It receives the dialog and both values, in the order picker0 then picker1.
     */
    public interface onTwoValueSelectedListener {

        void onTwoValueSelected(DialogInterface dialog, int value0, int value1);
    }
}
