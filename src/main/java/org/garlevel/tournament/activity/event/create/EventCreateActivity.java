/*
 * Lets a club manager build a tournament event and its groups, check them, and publish them. The
 * event arrives as JSON in the launching intent and is parsed into a working copy. Header and
 * group edits go to other screens and come back through onActivityResult, and each change calls
 * refresh to redraw. submit checks the whole event, saves it to the club's local list, gets a
 * server id if needed, uploads a generated HTML page, then asks the server to create the event.
 * The server's replies arrive as "GID" and "CREATE_EVENT" broadcasts in onReceive, and the buttons
 * are disabled while a publish is in flight.
 */
package org.garlevel.tournament.activity.event.create;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.synodor.library.base.L;
import com.synodor.library.dialog.SimpleDialogBuilder;
import com.synodor.library.view.recycler.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.game.GameUtil;
import org.garlevel.tournament.util.FormatUtil;
import org.garlevel.tournament.util.OSSUtil;

public class EventCreateActivity extends BaseActivity {

    private TextView txtTitle;
    private TextView txtStartTime;
    private TextView txtEndTime;
    private TextView txtDescription;
    private RecyclerView recyclerView;
    private View btnEdit;
    private View btnAdd;
    private View btnBack;
    private View btnSubmit;

    /**
     * Working copy of the event being edited; the header-edit result replaces it entirely, and
     * submit, saveEvent and onReceive all act on it.
     */
    private EventEntry event;

    /**
     * Its list field shares the same List instance as event.getGroups(), so removing or adding
     * through the event is visible to the adapter without copying.
     */
    private GroupAdapter adapter;

    /**
     * Whether editing is allowed; onBindViewHolder reads it on every bind to enable or disable
     * each row's edit and delete buttons.
     */
    boolean enable;

    /**
     * Passes the event as a JSON string under the "event" extra; setView reads it back with
     * json2Event.
     */
    public static void start(Activity context, EventEntry event) {
        Intent intent = new Intent(context, EventCreateActivity.class);
        intent.putExtra("event", EventEntry.event2Json(event));
        context.startActivity(intent);
    }

    @Override
    public void findView() {
        super.findView();
        setContentView(R.layout.activity_event_create);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtStartTime = (TextView) findViewById(R.id.txtStartTime);
        txtEndTime = (TextView) findViewById(R.id.txtEndTime);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        btnEdit = findViewById(R.id.btnEdit);
        btnAdd = findViewById(R.id.btnAdd);
        btnBack = findViewById(R.id.btnBack);
        btnSubmit = findViewById(R.id.btnSubmit);
    }

    @Override
    public void setView() {
        super.setView();

        // Rebuilds the event from the JSON extra, so this screen edits its own parsed object
        // rather than the caller's instance.
        final String json = getIntent().getStringExtra("event");
        event = EventEntry.json2Event(json);
        adapter = new GroupAdapter();
        adapter.list = event.getGroups();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, R.drawable.divider));
        recyclerView.setAdapter(adapter);

        // A released event opens read-only: edit, add, submit and all row buttons are disabled.
        setEnable(!event.isRelease());

        refresh();
    }

    /**
     * Redraws the title, the start and end times and a combined text block, then rebinds every
     * group row. Lines in the block: sponsor, an optional organizer, a blank line, the
     * description, a blank line, the reward, and an optional attention paragraph.
     */
    private void refresh() {
        setConnectView();
        txtStartTime.setText(String.format("%s: %s",
                getString(R.string.event_start_time),
                DateFormat.format(getString(R.string.date_format_date_time), event.getStartTime())));
        txtEndTime.setText(String.format("%s: %s",
                getString(R.string.event_end_time),
                DateFormat.format(getString(R.string.date_format_date_time), event.getEndTime())));
        StringBuffer buffer = new StringBuffer();

        buffer.append(getString(R.string.event_sponsor));
        buffer.append(": ");
        buffer.append(event.getSponsor());
        buffer.append("\n");

        if(!TextUtils.isEmpty(event.getOrganizer())) {
            buffer.append(getString(R.string.event_organizer_));
            buffer.append(": ");
            buffer.append(event.getOrganizer());
            buffer.append("\n");
        }
        buffer.append("\n");

        buffer.append(event.getDescription());
        buffer.append("\n");

        buffer.append("\n");
        buffer.append(event.getReward());
        buffer.append("\n");

        if (!TextUtils.isEmpty(event.getAttention())) {
            buffer.append("\n");
            buffer.append(event.getAttention());
            buffer.append("\n");
        }

        txtDescription.setText(buffer.toString());

        adapter.notifyDataSetChanged();
    }

    @Override
    public void setConnectView() {
        super.setConnectView();
        setTitle(txtTitle, event.getName());
    }

    @Override
    public void setListener() {
        super.setListener();
        // Both actions are handled in onReceive: "GID" delivers a new event id, and "CREATE_EVENT"
        // delivers the server's publish result.
        registerReceiver("GID");
        registerReceiver("CREATE_EVENT");

        btnEdit.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnEdit:
                EventHeadCreateActivity.start(this, event);
                break;
            case R.id.btnAdd: {
                // Caps an event at 10 groups; the 11th add attempt shows a toast instead of
                // opening the group editor.
                if (adapter.list.size() >= 10) {
                    Toast.makeText(this, "比赛分组不能多于10组", Toast.LENGTH_LONG).show();
                } else {
                    // Passes the event start time and preparation time so the group editor can
                    // work with the event's timing.
                    EventGroupCreateActivity.start(this, event.getStartTime(), event.getPrepare());
                }
            }
            break;
            case R.id.btnSubmit:
                submit();
                break;
        }
    }

    /**
     * Shared by every row's edit and delete button; the row position comes from the view tag that
     * onBindViewHolder sets on each bind.
     */
    View.OnClickListener OnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (int) view.getTag();
            switch (view.getId()) {
                case R.id.btnEdit:
                    EventGroupCreateActivity.start(EventCreateActivity.this, index,
                            event.getGroups().get(index), event.getStartTime(), event.getPrepare());
                    break;
                case R.id.btnDelete: {
                    // Removes from the event's list, which is also the adapter's list; refresh
                    // then rebinds every row so the remaining rows get fresh position tags.
                    event.getGroups().remove(index);
                    refresh();
                }
                break;
            }
        }
    };

    /**
     * Stores the flag for later binds and toggles the top-level buttons; notifyDataSetChanged
     * makes the row buttons pick up the new state too.
     */
    private void setEnable(boolean enable) {
        this.enable = enable;
        btnEdit.setEnabled(enable);
        btnAdd.setEnabled(enable);
        btnSubmit.setEnabled(enable);
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks run in order and stop at the first failure with a toast; only an event that passes
     * all of them is saved and sent. The time windows use long arithmetic: 30 minutes is 1,800,000
     * ms and 30 days is 2,592,000,000 ms. That second value is above the int maximum, which is why
     * each factor carries an L suffix.
     */
    private void submit() {
        L.e(this, EventEntry.event2Json(event));

        if (TextUtils.isEmpty(event.getName())) {
            Toast.makeText(this, R.string.error_event_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(event.getDescription())) {
            Toast.makeText(this, R.string.error_event_description_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(event.getSponsor())) {
            Toast.makeText(this, R.string.error_event_sponsor_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(event.getReward())) {
            Toast.makeText(this, R.string.error_event_reward_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        long currentTime = System.currentTimeMillis();

        // Start must be at least 30 minutes after now: at now = T, a start of T + 29 minutes is
        // rejected and T + 30 minutes passes.
        if (event.getStartTime() < currentTime + 1000L * 60L * 30L) {
            Toast.makeText(this, R.string.error_event_start_time_early, Toast.LENGTH_SHORT).show();
            return;
        }

        if (event.getStartTime() > currentTime + 1000L * 60L * 60L * 24L * 30L) {
            Toast.makeText(this, R.string.error_event_start_time_later, Toast.LENGTH_SHORT).show();
            return;
        }

        // End may not come before getLastTime(); equal values pass.
        if (event.getEndTime() < event.getLastTime()) {
            Toast.makeText(this, R.string.error_event_end_time_early, Toast.LENGTH_SHORT).show();
            return;
        }

        if (event.getEndTime() > currentTime + 1000L * 60L * 60L * 24L * 30L) {
            Toast.makeText(this, R.string.error_event_end_time_later, Toast.LENGTH_SHORT).show();
            return;
        }

        if (event.getGroups() == null || event.getGroups().isEmpty()) {
            Toast.makeText(this, R.string.error_event_group_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        for (EventEntry.Group group : event.getGroups()) {
            if (TextUtils.isEmpty(group.getName())) {
                Toast.makeText(this, R.string.error_event_group_name_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            // Entry price must be between 1000 and 100000, with both limits inclusive, in the
            // units getPrice returns.
            if (group.getPrice() < 1000) {
                Toast.makeText(this, R.string.error_event_group_price_low, Toast.LENGTH_SHORT).show();
                return;
            }

            if (group.getPrice() > 100000) {
                Toast.makeText(this, R.string.error_event_group_price_high, Toast.LENGTH_SHORT).show();
                return;
            }

            // A value of -1 on either side means that side has no limit, so the order check
            // applies only when both limits are set. Score and bron bounds must be strictly
            // increasing, while level allows min == max.
            if (group.getMinScore() != -1 && group.getMaxScore() != -1 && group.getMinScore() >= group.getMaxScore()) {
                Toast.makeText(this, R.string.error_event_group_score, Toast.LENGTH_SHORT).show();
                return;
            }

            if (group.getMinBron() != -1 && group.getMaxBron() != -1 && group.getMinBron() >= group.getMaxBron()) {
                Toast.makeText(this, R.string.error_event_group_bron, Toast.LENGTH_SHORT).show();
                return;
            }

            if (group.getMinLevel() != -1 && group.getMaxLevel() != -1 && group.getMinLevel() > group.getMaxLevel()) {
                Toast.makeText(this, R.string.error_event_group_level, Toast.LENGTH_SHORT).show();
                return;
            }

            if (group.getRounds() == null || group.getRounds().isEmpty()) {
                Toast.makeText(this, R.string.error_event_group_round_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            // Pairing type 1 requires exactly three rounds; any other pairing type accepts any
            // non-empty round list.
            if (group.getPairing() == 1 && group.getRounds().size() != 3) {
                Toast.makeText(this, "Q赛有且只有三轮比赛", Toast.LENGTH_LONG).show();
                return;
            }

            List<Long> rounds = group.getRounds();

            // The first round must start at least 30 minutes after the event start, which is the
            // same margin the event start keeps from now.
            if (rounds.get(0) < event.getStartTime() + 1000L * 60L * 30L) {
                Toast.makeText(this, R.string.error_event_group_round_first, Toast.LENGTH_LONG).show();
                return;
            }

            // consecutive rounds must be at least one round duration plus preparation apart
            long interval = group.getRoundTime() + event.getPrepare();

            // Each round is checked against the one before it, so a round list out of time order
            // gives a negative gap and fails. Example: roundTime 60 min plus prepare 10 min gives
            // an interval of 4,200,000 ms. Rounds 65 minutes apart fail, and the message shows
            // 4,200,000 / 60,000 + 1 = 71 minutes.
            for (int j = 1; j < rounds.size(); j++) {
                if (rounds.get(j) - rounds.get(j - 1) < interval) {
                    Toast.makeText(this, String.format(getString(R.string.error_event_group_round), interval / (1000L * 60L) + 1),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        // Saves locally before any network step, so a checked event stays in the club list even if
        // publishing fails.
        saveEvent();

        // An id of 0 means no server id yet: this asks for one tagged "CreateEvent" and tells the
        // user to retry. onReceive stores the id, and the next submit takes the publish branch.
        if (event.getId() == 0) {
            sendWork.getGID("CreateEvent");
            Toast.makeText(this, "获取赛事编号失败，请重试！", Toast.LENGTH_LONG).show();
        } else {
            SimpleDialogBuilder.createAskDialog(this, R.string.remind, R.string.hint_submit_event,
                    R.string.submit_create_event, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Disables editing at once so the upload and create requests are not
                            // started twice; each failure path turns it back on.
                            setEnable(false);

                            String html = CreateEventHtmlUtil.create(EventCreateActivity.this, event,
                                    clubManager.getMainClub());
                            // Uploads the generated HTML to the public bucket at
                            // "event/<id>.html", e.g. "event/42.html" for id 42. The create
                            // request is sent only after the upload succeeds, and its result comes
                            // back as a "CREATE_EVENT" broadcast.
                            OSSUtil.getInstance(EventCreateActivity.this)
                                    .uploadData(OSSUtil.BUCKET_PUBLIC, String.format("event/%d.html", event.getId()),
                                            html.getBytes(), new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                                                @Override
                                                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                                    sendWork.createEvent(event,
                                                            clubManager.getMainClub());
                                                }

                                                @Override
                                                public void onFailure(PutObjectRequest request, ClientException clientException,
                                                                      ServiceException serviceException) {
                                                    setEnable(true);
                                                    Toast.makeText(EventCreateActivity.this, "上传赛事章程失败，请重试！", Toast.LENGTH_LONG).show();
                                                }
                                            });
                        }
                    });
        }
    }

    /**
     * Shows one row per group from list, which setView and onActivityResult point at the event's
     * own group list.
     */
    class GroupAdapter extends RecyclerView.Adapter<GroupHolder> {
        List<EventEntry.Group> list = new ArrayList<>();

        @Override
        public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(EventCreateActivity.this).inflate(R.layout.recycler_group, parent, false);
            return new GroupHolder(itemView);
        }

        @Override
        public void onBindViewHolder(GroupHolder holder, int position) {
            EventEntry.Group group = list.get(position);
            // The position is stored on both buttons for OnItemClickListener; it is reset on each
            // bind because rows are recycled.
            holder.btnEdit.setTag(position);
            holder.btnDelete.setTag(position);
            holder.btnEdit.setEnabled(enable);
            holder.btnDelete.setEnabled(enable);

            holder.txtName.setText(group.getName());
            // The variant is mapped through GameUtil.getVariantId to an index into the variant
            // array, while the pairing value indexes its array directly.
            holder.txtTime.setText("比赛类型 " + getResources().getStringArray(R.array.variant_types)[GameUtil.getVariantId(group.getVariant())] +
                    "\n编排办法 " + getResources().getStringArray(R.array.pairing_types)[group.getPairing()] +
                    "\n" + String.format(getString(R.string.time_rule) + " %d+%d", group.getTime(), group.getAdd()) + "    " + getString(R.string.join_price) +
                    " " + FormatUtil.getPrice(group.getPrice()));

            String sex = FormatUtil.getSex(group.getSex(), null);
            String bron = FormatUtil.getBron(group.getMinBron(), group.getMaxBron(), null);
            String level = FormatUtil.getLevel(group.getMinLevel(), group.getMaxLevel(), null);
            String score = FormatUtil.getScore(group.getMinScore(), group.getMaxScore(), null);

            // Starts with a newline and follows each present limit with one, so the subSequence
            // below drops only the final newline. With only a sex limit, "\n<sex>\n" becomes
            // "\n<sex>"; with no limits, "\n" becomes an empty string.
            StringBuffer limit = new StringBuffer();
            limit.append('\n');
            if (sex != null) {
                limit.append(sex);
                limit.append('\n');
            }
            if (bron != null) {
                limit.append(bron);
                limit.append('\n');
            }
            if (level != null) {
                limit.append(level);
                limit.append('\n');
            }
            if (score != null) {
                limit.append(score);
                limit.append('\n');
            }
            holder.txtLimit.setText(getString(R.string.join_limit) + ":\n" + getString(R.string.verify) +
                    limit.subSequence(0, limit.length() - 1));

            StringBuffer buffer = new StringBuffer();
            List<Long> rounds = group.getRounds();
            // Rounds are numbered from 1 and separated by newlines; a null list clears the text.
            if (rounds != null) {
                for (int i = 0; i < rounds.size(); i++) {
                    if (i != 0) {
                        buffer.append('\n');
                    }
                    buffer.append(String.format(getString(R.string.round_no_), i + 1));
                    buffer.append("    ");
                    buffer.append(DateFormat.format(getString(R.string.date_format_date_time), rounds.get(i)));
                }
                holder.txtRound.setText(buffer.toString());
            } else {
                holder.txtRound.setText(null);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * Holds one row's views; the shared click listener is attached once here, and the row position
     * is supplied later through the tags.
     */
    public class GroupHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        TextView txtTime;
        TextView txtLimit;
        TextView txtRound;
        View btnEdit;
        View btnDelete;

        public GroupHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtTime = (TextView) itemView.findViewById(R.id.txtTime);
            txtLimit = (TextView) itemView.findViewById(R.id.txtLimit);
            txtRound = (TextView) itemView.findViewById(R.id.txtRound);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            btnEdit.setOnClickListener(OnItemClickListener);
            btnDelete.setOnClickListener(OnItemClickListener);
        }
    }

    /**
     * Loads the main club's stored event list, removes any entry equal to this event, and puts the
     * event at index 0. Re-saving an event therefore moves it to the front instead of adding a
     * second entry, to the extent that EventEntry equality matches it.
     */
    public void saveEvent() {
        List<EventEntry> list = EventCreateListActivity.getClubEventList(pubKV,
                clubManager.getMainClub().getId());
        list.remove(event);
        list.add(0, event);
        EventCreateListActivity.saveClubEventList(pubKV,
                clubManager.getMainClub().getId(), list);
    }

    @Override
    public void onBackPressed() {
        List<EventEntry> list =
                EventCreateListActivity.getClubEventList(pubKV,
                        clubManager.getMainClub().getId());
        // An event already in the stored list is re-saved without asking; a new one asks whether
        // to save, and both answers then leave the screen.
        if (list.contains(event)) {
            saveEvent();
            super.onBackPressed();
        } else {
            SimpleDialogBuilder.createAskDialog(this, R.string.remind, R.string.ask_save_event, R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveEvent();
                            dialog.dismiss();
                            EventCreateActivity.super.onBackPressed();
                        }
                    }, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            EventCreateActivity.super.onBackPressed();
                        }
                    });
        }
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        if("GID".equals(intent.getAction())) {
            // Only GID replies tagged "CreateEvent" are taken, so replies for other requests are
            // ignored.
            if(intent.getStringExtra("tag").equals("CreateEvent")) {
                event.setId(intent.getLongExtra("gid", 0));
            }
        } else if ("CREATE_EVENT".equals(intent.getAction())) {
            long gid = intent.getLongExtra("gid", 0);
            // Ignores publish results for other events; this matches because submit only publishes
            // once the event holds a non-zero id.
            if (gid == event.getId()) {
                String result = intent.getStringExtra("result");
                // On "succ" the event is marked released and saved, and editing stays disabled.
                // Any other result text is shown to the user as is, and editing is turned back on.
                if ("succ".equals(result)) {
                    event.setRelease(true);
                    saveEvent();
                    Toast.makeText(this, "发布成功", Toast.LENGTH_LONG).show();
                } else {
                    setEnable(true);
                    Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 is a cancelled result, so any other code is handled.
        if (resultCode != 0) {
            if (requestCode == 3072) {
                // edited event header
                final String json = data.getStringExtra("event");
                event = EventEntry.json2Event(json);
                // The header result brings a whole new event object, so the adapter must be
                // pointed at that event's group list.
                adapter.list = event.getGroups();
                refresh();
            } else if (requestCode == 3073) {
                // newly added group
                final String json = data.getStringExtra("group");
                event.getGroups().add(EventEntry.json2Group(json));
                adapter.list = event.getGroups();
                refresh();
            } else if (requestCode == 3074) {
                // edited existing group at the given index
                final String json = data.getStringExtra("group");
                EventEntry.Group group = EventEntry.json2Group(json);
                // Replaces the group at the returned index; if the extra is absent the index
                // defaults to 0.
                int index = data.getIntExtra("index", 0);
                event.getGroups().set(index, group);
                adapter.list = event.getGroups();
                refresh();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Sends the action-bar home button through onBackPressed, so it gets the same
            // save-or-ask handling as the back key.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
