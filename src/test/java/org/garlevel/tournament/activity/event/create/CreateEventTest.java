/*
 * Walks a manager through creating an event. The steps are: fill the event head, fail and then
 * pass the end-time check, add a group with a price and two rounds, submit, and confirm. The test
 * then checks the stub server's Model and the published page. type and pick reproduce a user's
 * focus changes, since some fields act when focus arrives or leaves: focusing a time field is what
 * opens its picker. error reads a TextInputLayout's message so validation can be asserted. The
 * event must end up in the drafts list and, after a pull, in the public events tab.
 */
package org.garlevel.tournament.activity.event.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.jzxiang.pickerview.TimePickerDialog;

import org.garlevel.tournament.AppHost;
import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import stubs.Model;

@RunWith(RobolectricTestRunner.class)
public class CreateEventTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Types into the field as a user would: focus, text, and on to the next field. */
    private static void type(Activity activity, int field, String text) {
        // Focus moves onto the field, then the text is set, then focus moves on to R.id.layout.
        // Any handling the field does when it loses focus therefore runs as it would for a user.
        EditText edit = (EditText) activity.findViewById(field);
        edit.requestFocus();
        edit.setText(text);
        activity.findViewById(R.id.layout).requestFocus();
    }

    /** Opens the field's date and time picker and sets the moment, in minutes. */
    private void pick(FragmentActivity activity, int field, Calendar moment) throws Exception {
        // Focusing the time field is what shows the picker fragment tagged "DateTimePickers". Both
        // the fragment and its dialog are awaited before they are touched.
        activity.findViewById(field).requestFocus();
        TimePickerDialog picker = host.await(() -> (TimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("DateTimePickers"));
        host.await(() -> picker.getDialog() != null && picker.getDialog().isShowing());
        // Calendar months are zero-based and updateDate takes the same numbering, so the month
        // passes through unchanged.
        picker.getDatePicker().updateDate(moment.get(Calendar.YEAR), moment.get(Calendar.MONTH), moment.get(Calendar.DAY_OF_MONTH));
        picker.getTimePicker().setCurrentHour(moment.get(Calendar.HOUR_OF_DAY));
        picker.getTimePicker().setCurrentMinute(moment.get(Calendar.MINUTE));
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, pumping lets the chosen moment reach the field. Focus then
        // leaves, so a later pick of the same field is a fresh focus gain.
        host.pump();
        activity.findViewById(R.id.layout).requestFocus();
    }

    private static String error(Activity activity, int layout) {
        // String.valueOf turns a missing error into the text "null", so a check for an expected
        // message fails rather than throwing.
        return String.valueOf(((TextInputLayout) activity.findViewById(layout)).getError());
    }

    @Test
    public void aManagerCreatesSubmitsAndPublishesAnEvent() throws Exception {
        MainActivity main = host.logIn("13800000001");
        AppHost.click(main, "俱乐部");
        host.await(() -> AppHost.shows(main, "星河国际象棋俱乐部"));
        AppHost.click(main, "创建赛事");
        EventCreateListActivity drafts = host.await(() -> host.find(EventCreateListActivity.class));
        shadowOf(drafts).clickMenuItem(R.id.action_add);
        EventHeadCreateActivity head = host.await(() -> host.find(EventHeadCreateActivity.class));
        type(head, R.id.editName, "春季快棋赛");
        type(head, R.id.editDescription, "俱乐部的春季快棋比赛。");
        type(head, R.id.editSponsor, "星河国际象棋俱乐部");
        type(head, R.id.editReward, "前三名颁发奖杯");
        // Start is three days ahead at 09:00. The end is 07:00 of the same day, two hours before
        // the start, so OK must fail.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 3);
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, -2);
        pick(head, R.id.editStartTime, start);
        pick(head, R.id.editEndTime, end);
        shadowOf(head).clickMenuItem(R.id.action_ok);
        // The end-time layout must carry the end-too-early message and the screen must stay open.
        assertEquals(head.getString(R.string.error_event_end_time_early), error(head, R.id.layEndTime));
        // Adding 10 hours moves the end from 07:00 to 17:00, eight hours after the start, so OK
        // now passes.
        end.add(Calendar.HOUR_OF_DAY, 10);
        pick(head, R.id.editEndTime, end);
        shadowOf(head).clickMenuItem(R.id.action_ok);

        EventCreateActivity create = host.await(() -> host.find(EventCreateActivity.class));
        create.findViewById(R.id.btnAdd).performClick();
        EventGroupCreateActivity group = host.await(() -> host.find(EventGroupCreateActivity.class));
        // A lone "." is typed first and then replaced. 19.99 is later stored as 1999, the price
        // times 100.
        type(group, R.id.editPrice, ".");
        type(group, R.id.editPrice, "19.99");
        // Two clicks of btnAdd give the group two rounds, matching the two roundStarts checked
        // after the submit.
        group.findViewById(R.id.btnAdd).performClick();
        group.findViewById(R.id.btnAdd).performClick();
        // Saving without a name must set the empty-name message on layName.
        shadowOf(group).clickMenuItem(R.id.action_ok);
        assertEquals(group.getString(R.string.error_event_group_name_empty), error(group, R.id.layName));
        type(group, R.id.editName, "公开组");
        shadowOf(group).clickMenuItem(R.id.action_ok);
        // Hands the group screen's result back to the create screen, which then lists the group.
        host.returnResult(group, create);
        host.await(() -> AppHost.shows(create, "公开组"));

        create.findViewById(R.id.btnSubmit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Model model = host.stubs.game.model();
        // Waits until the stub server holds an event with this name, then checks the group's two
        // rounds and price.
        Model.Event event = host.await(() -> model.events.values().stream().filter(e -> e.name.equals("春季快棋赛")).findFirst().orElse(null));
        assertEquals(2, event.groups.get(0).roundStarts.size());
        assertEquals(1999, event.groups.get(0).price);
        // Submitting also writes the event's page to the public bucket under its id.
        assertNotNull(host.stubs.http.getObject("garlevel-public", "event/" + event.id + ".html"));

        create.finish();
        // Back in the drafts list the new event must show. The public tab needs a pull before it
        // lists the event.
        host.back(drafts);
        host.await(() -> AppHost.shows(drafts, "春季快棋赛"));
        drafts.finish();
        host.pump();
        AppHost.click(main, "赛事");
        AppHost.pullDown(main);
        host.await(() -> AppHost.shows(main, "春季快棋赛"));
    }
}
