/*
 * Collects the headline fields of an event (name, description, start and end times, sponsor,
 * organizer, reward, attention) for a new event or for one passed in as JSON to be edited. The
 * EventEntry in field event holds the form's state. Focus changes copy each text field into it,
 * the date pickers write times into it, and refresh rewrites every field from it. A new event gets
 * its id from a GID broadcast requested in init. Pressing OK validates the entry in submit, then
 * either forwards it to EventCreateActivity or returns it to the caller as JSON.
 */
package org.garlevel.tournament.activity.event.create;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.util.DateTimePickers;

public class EventHeadCreateActivity extends BaseActivity implements View.OnFocusChangeListener {
    /**
     * Opens the form in create mode (type 0) with no result expected, since on OK this mode moves
     * on to EventCreateActivity itself.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, EventHeadCreateActivity.class);
        intent.putExtra("type", 0);
        activity.startActivity(intent);
    }

    /**
     * Opens the form in edit mode (type 1) with the event serialized to JSON, expecting a result
     * under request code 3072 that carries the edited event back as JSON.
     */
    public static void start(Activity activity, EventEntry event) {
        Intent intent = new Intent(activity, EventHeadCreateActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("event", EventEntry.event2Json(event));
        activity.startActivityForResult(intent, 3072);
    }

    private View layout;
    private EditText editName;
    private EditText editDescription;
    private EditText editStartTime;
    private EditText editEndTime;
    private EditText editSponsor;
    private EditText editOrganizer;
    private EditText editReward;
    private EditText editAttention;

    private TextInputLayout layName;
    private TextInputLayout layDescription;
    private TextInputLayout layStartTime;
    private TextInputLayout layEndTime;
    private TextInputLayout laySponsor;
    private TextInputLayout layOrganizer;
    private TextInputLayout layReward;
    private TextInputLayout layAttention;

    /**
     * Working copy of the event. It is created in setView and read by init, the listeners and
     * submit, so setView must run before any of them.
     */
    private EventEntry event;

    @Override
    public void findView() {
        super.findView();
        setContentView(R.layout.activity_event_head_create);

        layout = findViewById(R.id.layout);
        editName = (EditText) findViewById(R.id.editName);
        editDescription = (EditText) findViewById(R.id.editDescription);
        editStartTime = (EditText) findViewById(R.id.editStartTime);
        editEndTime = (EditText) findViewById(R.id.editEndTime);
        editSponsor = (EditText) findViewById(R.id.editSponsor);
        editOrganizer = (EditText) findViewById(R.id.editOrganizer);
        editReward = (EditText) findViewById(R.id.editReward);
        editAttention = (EditText) findViewById(R.id.editAttention);

        layName = (TextInputLayout) findViewById(R.id.layName);
        layDescription = (TextInputLayout) findViewById(R.id.layDescription);
        layStartTime = (TextInputLayout) findViewById(R.id.layStartTime);
        layEndTime = (TextInputLayout) findViewById(R.id.layEndTime);
        laySponsor = (TextInputLayout) findViewById(R.id.laySponsor);
        layOrganizer = (TextInputLayout) findViewById(R.id.layOrganizer);
        layReward = (TextInputLayout) findViewById(R.id.layReward);
        layAttention = (TextInputLayout) findViewById(R.id.layAttention);
    }

    @Override
    public void setView() {
        super.setView();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        int type = getIntent().getIntExtra("type", 0);

        // Type 0 keeps this empty entry; any other type replaces it with the event decoded from
        // the intent's JSON.
        event = new EventEntry();
        if (type != 0) {
            String json = getIntent().getStringExtra("event");
            event = EventEntry.json2Event(json);
        }

        // Only times still at 0 get defaults, so an edited event keeps its own. For example, now =
        // 1,000,000,000,000 ms gives start 1,000,086,400,000 and end 1,000,691,200,000.
        long current = System.currentTimeMillis();
        // default: start in one day, end in eight days
        if (event.getStartTime() == 0) {
            event.setStartTime(current + 86400000L);
        }
        if (event.getEndTime() == 0) {
            event.setEndTime(current + 691200000L);
        }

        refresh();
    }

    @Override
    public void setConnectView() {
        super.setConnectView();
        setActionBarTitle(R.string.event_create);
    }

    @Override
    public void init() {
        super.init();

        // Only an event whose id is still 0 asks for a new id. The answer arrives later in
        // onReceive under the tag CreateEventHead, so the id stays 0 until then.
        if (event.getId() == 0) {
            sendWork.getGID("CreateEventHead");
        }
    }

    // 接收
    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);

        // Both action and tag must match, so GID replies for other requests are ignored; a reply
        // without a gid extra sets the id to 0.
        if ("GID".equals(intent.getAction()) && intent.getStringExtra("tag").equals("CreateEventHead")) {
            event.setId(intent.getLongExtra("gid", 0));
        }
    }

    /**
     * Rewrites every field from event, so text typed but not yet copied in by onFocusChange is
     * replaced. Both times use the date_format_date_time pattern.
     */
    private void refresh() {
        editName.setText(event.getName());
        editDescription.setText(event.getDescription());
        editStartTime.setText(DateFormat.format(getString(R.string.date_format_date_time), event.getStartTime()));
        editEndTime.setText(DateFormat.format(getString(R.string.date_format_date_time), event.getEndTime()));
        editSponsor.setText(event.getSponsor());
        editOrganizer.setText(event.getOrganizer());
        editReward.setText(event.getReward());
        editAttention.setText(event.getAttention());
    }

    /**
     * Opens a picker preset to the current start time; a chosen value is stored in event and shown
     * through refresh.
     */
    private void setEventStartTime() {
        DateTimePickers.create(this, R.string.event_start_time, event.getStartTime(), new OnDateSetListener() {
            @Override
            public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                event.setStartTime(millseconds);
                refresh();
            }
        });
    }

    private void setEventEndTime() {
        DateTimePickers.create(this, R.string.event_end_time, event.getEndTime(), new OnDateSetListener() {
            @Override
            public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                event.setEndTime(millseconds);
                refresh();
            }
        });
    }

    // 设置点击监听
    @Override
    public void setListener() {
        super.setListener();
        registerReceiver("GID");

        editName.setOnFocusChangeListener(this);
        editDescription.setOnFocusChangeListener(this);
        // The time fields need both listeners. A first tap gives the field focus and opens the
        // picker through onFocusChange, while a tap on an already focused field only reaches
        // onClick.
        editStartTime.setOnClickListener(this);
        editEndTime.setOnClickListener(this);
        editStartTime.setOnFocusChangeListener(this);
        editEndTime.setOnFocusChangeListener(this);
        editSponsor.setOnFocusChangeListener(this);
        editOrganizer.setOnFocusChangeListener(this);
        editReward.setOnFocusChangeListener(this);
        editAttention.setOnFocusChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editStartTime:
                setEventStartTime();
                break;
            case R.id.editEndTime:
                setEventEndTime();
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Runs on both gaining and losing focus. Text fields clear their error, copy their text
        // into event and refresh each time; time fields open the picker only when focus arrives.
        switch (view.getId()) {
            case R.id.editName:
                layName.setError("");
                event.setName(editName.getText().toString());
                refresh();
                break;
            case R.id.editStartTime:
                layStartTime.setError("");
                if (hasFocus) {
                    setEventStartTime();
                }
                break;
            case R.id.editEndTime:
                layEndTime.setError("");
                if (hasFocus) {
                    setEventEndTime();
                }
                break;
            case R.id.editSponsor:
                laySponsor.setError("");
                event.setSponsor(editSponsor.getText().toString());
                refresh();
                break;
            case R.id.editOrganizer:
                layOrganizer.setError("");
                event.setOrganizer(editOrganizer.getText().toString());
                refresh();
                break;
            case R.id.editDescription:
                layDescription.setError("");
                event.setDescription(editDescription.getText().toString());
                refresh();
                break;
            case R.id.editReward:
                layReward.setError("");
                event.setReward(editReward.getText().toString());
                refresh();
                break;
            case R.id.editAttention:
                layAttention.setError("");
                event.setAttention(editAttention.getText().toString());
                refresh();
                break;
        }
    }

    /**
     * Checks event rather than the text fields, so it relies on the focus change made just before
     * it to have copied the field being edited. Every check runs and sets its own error, so
     * several errors can show at once.
     */
    private boolean submit() {
        boolean success = true;
        if (TextUtils.isEmpty(event.getName())) {
            layName.setError(getString(R.string.error_event_name_empty));
            success = false;
        }
        if (TextUtils.isEmpty(event.getDescription())) {
            layDescription.setError(getString(R.string.error_event_description_empty));
            success = false;
        }
        if (TextUtils.isEmpty(event.getSponsor())) {
            laySponsor.setError(getString(R.string.error_event_sponsor_empty));
            success = false;
        }
        if (TextUtils.isEmpty(event.getReward())) {
            layReward.setError(getString(R.string.error_event_reward_empty));
            success = false;
        }

        // Example with now = T: a start at T plus 20 minutes fails as too early, T plus 2 days
        // passes, and T plus 31 days fails as too late.
        long current = System.currentTimeMillis();
        // start must lie between half an hour and 30 days from now
        if (event.getStartTime() < current + 1800000L) {
            layStartTime.setError(getString(R.string.error_event_start_time_early));
            success = false;
        } else if (event.getStartTime() > current + 2592000000L) {
            layStartTime.setError(getString(R.string.error_event_start_time_later));
            success = false;
        }

        // The end time's lower bound comes from getLastTime, not directly from the start time; its
        // upper bound is the same 30 days from now used for the start.
        if (event.getEndTime() < event.getLastTime()) {
            layEndTime.setError(getString(R.string.error_event_end_time_early));
            success = false;
        } else if (event.getEndTime() > current + 2592000000L) {
            layEndTime.setError(getString(R.string.error_event_end_time_later));
            success = false;
        }

        return success;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_ok:
                // Moving focus to the container takes it from the field being edited, whose
                // onFocusChange copies its text into event before submit reads it.
                layout.requestFocus();
                if (submit()) {
                    // Create mode hands the event to EventCreateActivity and closes this screen;
                    // edit mode returns it as JSON to the caller that used request code 3072.
                    int type = getIntent().getIntExtra("type", 0);
                    if (type == 0) {
                        EventCreateActivity.start(this, event);
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("event", EventEntry.event2Json(event));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }

                break;
            default:
                break;
        }
        return true;
    }
}
