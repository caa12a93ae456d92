/*
 * Static helpers that build and immediately show Android dialogs: yes/no prompts, one-button info
 * boxes, a single-field text input dialog, and a bottom sheet of up to three tinted buttons plus
 * cancel. Overloads taking resource ids resolve them with getString and pass them to the String
 * versions, so each dialog family has one method that does the real work. Ask and info messages,
 * except in the CharSequence info variant, go through CharSequenceUtil.color with the
 * secondary_text_light color before display. No method returns the dialog, so callers act only
 * through the listeners they pass.
 */
package com.synodor.library.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synodor.library.R;
import com.synodor.library.util.CharSequenceUtil;

public class SimpleDialogBuilder {

    /**
     * Short form: the negative button shows the cancel string and has no listener, so clicking it
     * only closes the dialog.
     */
    public static void createAskDialog(Context activity, int title, int msg,
                                       int positive,
                                       DialogInterface.OnClickListener posListener) {
        createAskDialog(activity, title, msg, positive, posListener, R.string.cancel, null);
    }

    public static void createAskDialog(Context activity, String title, String msg,
                                       String positive,
                                       DialogInterface.OnClickListener posListener) {
        createAskDialog(activity, title, msg, positive, posListener, activity.getString(R.string.cancel), null);
    }

    public static void createAskDialog(
            Context activity, int title, int msg,
            int positive, DialogInterface.OnClickListener posListener,
            int negative, DialogInterface.OnClickListener negListener) {
        createAskDialog(activity, activity.getString(title), activity.getString(msg),
                activity.getString(positive), posListener,
                activity.getString(negative), negListener);
    }

    public static void createAskDialog(
            Context activity, String title, String msg,
            String positive, DialogInterface.OnClickListener posListener,
            String negative, DialogInterface.OnClickListener negListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        CharSequence message = CharSequenceUtil.color(msg, activity.getResources().getColor(R.color.secondary_text_light));
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, posListener)
                .setNegativeButton(negative, negListener);
        builder.show();
    }

    public static void createInfoDialog(Context activity, int title, int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        CharSequence message = CharSequenceUtil.color(activity.getString(msg), activity.getResources().getColor(R.color.secondary_text_light));
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
        builder.show();
    }

    public static void createInfoDialog(Context activity, int title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        CharSequence message = CharSequenceUtil.color(msg, activity.getResources().getColor(R.color.secondary_text_light));
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Title and message are used as given, without the color pass, so styled text from the caller
     * is shown unchanged.
     */
    public static void createInfoDialog(Context activity, CharSequence title, CharSequence msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null);
        builder.show();
    }

    public static void createInputDialog(Activity activity, int title, int hint, int positive, onInputDialogClickListener listener) {
        createInputDialog(activity, activity.getString(title), activity.getString(hint), null, activity.getString(positive), listener);
    }

    public static void createInputDialog(Activity activity, int title, int hint, String content, int positive, onInputDialogClickListener listener) {
        createInputDialog(activity, activity.getString(title), activity.getString(hint), content, activity.getString(positive), listener);
    }

    public static void createInputDialog(Activity activity, String title, String hint, String positive, onInputDialogClickListener listener) {
        createInputDialog(activity, title, hint, null, positive, listener);
    }

    /**
     * The listener is required. Both the positive button and the keyboard's Done action call it,
     * and the dialog stays open until the listener dismisses it, so it can check the input and set
     * an error on the TextInputLayout instead.
     */
    public static void createInputDialog(final Activity activity, String title, String hint, String content, String positive, final onInputDialogClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        // Inflating against the activity's content view with attachToRoot false lets the root
        // layout parameters resolve without adding the view there; setView makes the dialog its
        // parent.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_input,
                (ViewGroup) activity.findViewById(android.R.id.content), false);
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        final TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.layout);
        inputLayout.setHint(hint);
        if (content != null) {
            edit.setText(content);
            // Puts the cursor after the prefilled text, so typing appends; for content "abc" the
            // cursor lands at index 3.
            edit.setSelection(content.length());
        }
        builder.setView(view);
        // Registered with a null listener only so that the button exists; its real handler is
        // attached after show.
        builder.setPositiveButton(positive, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        // ADJUST_RESIZE lets the dialog window shrink when the soft keyboard opens, keeping the
        // field and buttons visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        // getButton returns the button only once the dialog is shown, so this must come after
        // show. Setting the click listener directly on the view bypasses AlertDialog's automatic
        // dismiss.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(dialog, inputLayout, edit);
            }
        });

        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handle = false;
                // Other IME actions return false, so their default handling, such as moving focus,
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.onClick(dialog, inputLayout, edit);
                    handle = true;
                }
                return handle;
            }
        });

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears an error that is showing, so a message set by the listener
                // disappears as soon as the user changes the text.
                if (!TextUtils.isEmpty(inputLayout.getError())) {
                    inputLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Each of button0 to button2 is a string resource id, or -1 to skip that button and leave it
     * as the layout defines it; color tints the backgrounds of the buttons that are set up.
     */
    public static void createBottomSheets(final Activity activity, int color,
                                          int button0, int button1, int button2,
                                          final View.OnClickListener listener) {
        final BottomSheetDialog sheets = new BottomSheetDialog(activity);
        LinearLayout sheetLayout = new LinearLayout(activity);
        LayoutInflater.from(activity).inflate(R.layout.dialog_bottom_sheets, sheetLayout);
        Button btn0 = (Button) sheetLayout.findViewById(R.id.button0);
        Button btn1 = (Button) sheetLayout.findViewById(R.id.button1);
        Button btn2 = (Button) sheetLayout.findViewById(R.id.button2);
        Button cancel = (Button) sheetLayout.findViewById(R.id.cancel);
        // All shown buttons and the cancel button share this handler: it reports the clicked view
        // to the listener and then closes the sheet, so the listener must tell them apart by view
        // id and also receives cancel clicks.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                sheets.dismiss();
            }
        };
        if (button0 != -1) {
            btn0.setText(button0);
            btn0.setOnClickListener(l);
            btn0.setVisibility(View.VISIBLE);
            // The wrapped background gets an SRC_IN filter, which keeps its alpha outline and
            // paints it entirely in the given color.
            Drawable drawable = DrawableCompat.wrap(btn0.getBackground());
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            btn0.setBackgroundDrawable(drawable);
        }
        if (button1 != -1) {
            btn1.setText(button1);
            btn1.setOnClickListener(l);
            btn1.setVisibility(View.VISIBLE);
            Drawable drawable = DrawableCompat.wrap(btn1.getBackground());
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            btn1.setBackgroundDrawable(drawable);
        }
        if (button2 != -1) {
            btn2.setText(button2);
            btn2.setOnClickListener(l);
            btn2.setVisibility(View.VISIBLE);
            Drawable drawable = DrawableCompat.wrap(btn2.getBackground());
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            btn2.setBackgroundDrawable(drawable);
        }
        cancel.setOnClickListener(l);
        sheets.setContentView(sheetLayout);
        sheets.show();
    }

    /**
     * Receives the dialog, the input layout and the field so the callback can read the text, set
     * an error on the layout, or dismiss the dialog once the input is accepted.
     */
    public interface onInputDialogClickListener {
        void onClick(Dialog dialog, TextInputLayout layout, EditText edit);
    }
}
