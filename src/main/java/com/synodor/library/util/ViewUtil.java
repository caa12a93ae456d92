package com.synodor.library.util;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Fixes for framework views.
 */
public class ViewUtil {

    /**
     * A white text cursor in the search box, for a search view on a dark action bar.
     */
    public static void setSearchViewCursorWhite(SearchView searchView) {
        EditText edit = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        if (edit == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(Color.WHITE);
            cursor.setSize(Math.max(1, (int) (2 * edit.getResources().getDisplayMetrics().density)), 0);
            edit.setTextCursorDrawable(cursor);
        } else {
            try {
                // A cursor resource of 0 draws the cursor in the text colour, white on the bar.
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                field.set(edit, 0);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * NumberPicker shows its first value unformatted until it is scrolled: its input field keeps a
     * filter that rejects the formatter's text. Dropping that filter shows the formatted value at
     * once, as changeValueByOne would after a scroll.
     */
    public static void fixNumberPickerChangeValueByOne(NumberPicker picker) {
        try {
            Field field = NumberPicker.class.getDeclaredField("mInputText");
            field.setAccessible(true);
            ((EditText) field.get(picker)).setFilters(new InputFilter[0]);
        } catch (Exception ignored) {
        }
    }
}
