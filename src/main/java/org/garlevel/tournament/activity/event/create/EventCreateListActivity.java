/*
 * Shows the main club's events in a list where the user can open, add or delete them, backed by
 * one JSON array per club in key-value storage. setView creates the adapter before onStart calls
 * refresh, which reloads the adapter's list from storage each time the screen becomes visible.
 * Each row carries its event as the view tag, so the shared click listener opens that event in
 * EventCreateActivity. The shared long-click listener offers a delete that edits the adapter's
 * list in place and writes the whole list back under the same key.
 */
package org.garlevel.tournament.activity.event.create;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synodor.library.base.keyvalue.KeyValueStorage;
import com.synodor.library.util.ContextUtil;
import com.synodor.library.view.recycler.EmptyView;
import com.synodor.library.view.recycler.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.club.ClubEntry;
import org.garlevel.tournament.event.EventEntry;
import org.json.JSONArray;

public class EventCreateListActivity extends BaseActivity {

    /**
     * Puts the club's id into the intent under the "club" extra; refresh below reads the club from
     * clubManager.
     */
    public static void start(Activity activity, ClubEntry clubEntry) {
        Intent intent = new Intent(activity, EventCreateListActivity.class);
        intent.putExtra("club", clubEntry.getId());
        activity.startActivity(intent);
    }

    private RecyclerView recyclerView;
    private EmptyView emptyView;

    @Override
    public void findView() {
        super.findView();
        setContentView(R.layout.activity_recycler);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = (EmptyView) findViewById(R.id.emptyView);
    }

    @Override
    public void setView() {
        super.setView();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, R.drawable.divider));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EventAdapter();
        recyclerView.setAdapter(adapter);
        emptyView.setContext(R.drawable.ic_join, R.string.empty_event_create_title, R.string.empty_event_create_hint);
    }

    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }

    /**
     * Replaces the adapter's list with a fresh copy from storage, so edits saved by other screens
     * show up on return; relies on adapter having been created in setView.
     */
    private void refresh() {
        adapter.list = getClubEventList(pubKV, clubManager.getMainClub().getId());
        adapter.notifyDataSetChanged();

        emptyView.setVisibility(adapter.list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // Events are stored per club as a JSON array of serialized entries.
    public static List<EventEntry> getClubEventList(KeyValueStorage pubKV, int clubId) {
        // A missing key falls back to "[]" and yields an empty list; any parse failure is only
        // logged, so entries read before the bad one are returned and the rest are dropped. For
        // club 7 the key is "CLUB_EVENT_LIST_7".
        List<EventEntry> list = new ArrayList<>();
        try {
            String string = pubKV.getString("CLUB_EVENT_LIST_" + clubId, "[]");
            JSONArray array = new JSONArray(string);
            for (int i = 0; i < array.length(); i++) {
                list.add(EventEntry.json2Event(array.getString(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Overwrites the club's whole stored array with the given list, in list order; an empty list
     * stores "[]".
     */
    public static void saveClubEventList(KeyValueStorage pubKV, int clubId, List<EventEntry> list) {
        JSONArray array = new JSONArray();
        for (EventEntry event : list) {
            array.put(EventEntry.event2Json(event));
        }
        pubKV.putString("CLUB_EVENT_LIST_" + clubId, array.toString());
    }

    @Override
    public void setConnectView() {
        super.setConnectView();
        setActionBarTitle(R.string.event_manage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled here.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_add:
                EventHeadCreateActivity.start(this);
                break;
        }
        return true;
    }

    private EventAdapter adapter;

    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set in onBindViewHolder, so it is the event currently bound to the
            // tapped row.
            EventEntry event = (EventEntry) v.getTag();
            EventCreateActivity.start(EventCreateListActivity.this, event);
        }
    };

    View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            // The dialog has a single Delete item, so which is not checked.
            new AlertDialog.Builder(EventCreateListActivity.this)
                    .setItems(new String[]{getString(R.string.delete)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventEntry event = (EventEntry) v.getTag();
                            // The tag is the same object bound from this list, so remove drops
                            // that entry; saving afterwards uses the main club id, the same key
                            // refresh reads.
                            adapter.list.remove(event);
                            adapter.notifyDataSetChanged();
                            saveClubEventList(pubKV, clubManager.getMainClub().getId(), adapter.list);
                        }
                    })
                    .show();
            return true;
        }
    };

    class EventAdapter extends RecyclerView.Adapter<EventHolder> {
        private List<EventEntry> list = new ArrayList<>();
        /**
         * Indexed by the release flag during binding: 1 for released events, 0 otherwise.
         */
        private int[] stateColors = new int[3];
        private int imageWide;
        private int imageHigh;
        private String dateFormat;

        public EventAdapter() {
            stateColors[0] = getResources().getColor(R.color.event_state_0);
            stateColors[1] = getResources().getColor(R.color.event_state_1);
            stateColors[2] = getResources().getColor(R.color.event_state_2);

            DisplayMetrics display = getResources().getDisplayMetrics();
            // Half the screen width minus 12dp, with a 3:2 aspect. Example: 1080px wide at density
            // 3 gives 540 − 36 = 504px wide and 336px high.
            imageWide = (int) (display.widthPixels / 2 - 12 * display.density);
            imageHigh = imageWide * 2 / 3;

            dateFormat = getString(R.string.date_format_date);
        }

        @Override
        public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against parent for layout params but not attached; the RecyclerView
            // attaches it.
            View itemView = LayoutInflater.from(EventCreateListActivity.this).inflate(R.layout.recycler_event_join, parent, false);
            return new EventHolder(itemView);
        }

        @Override
        public void onBindViewHolder(EventHolder holder, int position) {
            EventEntry event = list.get(position);

            // Listeners read the event from this tag, so rebinding a recycled view retargets
            // clicks automatically.
            holder.itemView.setTag(event);

            // Sets the recycled layout params directly on every bind so each image cell gets the
            // computed size.
            holder.image.getLayoutParams().width = imageWide;
            holder.image.getLayoutParams().height = imageHigh;

            ContextUtil.loadImage(holder.image, event.getDisplayImageBigUrl(), R.mipmap.display_event_b);
            holder.txtName.setText(event.getName());
            // dateFormat is a pattern from string resources, applied to the start and end times
            // with a localized start or end label.
            holder.txtDate0.setText(DateFormat.format(dateFormat, event.getStartTime()) + " " + getString(R.string.start));
            holder.txtDate1.setText(DateFormat.format(dateFormat, event.getEndTime()) + " " + getString(R.string.end));
            // The next line casts txtState's background to GradientDrawable, so the layout must
            // give it a shape drawable; its fill follows the release state.
            holder.txtState.setText(event.isRelease() ? R.string.event_submit : R.string.event_submit_no);
            ((GradientDrawable) holder.txtState.getBackground()).setColor(stateColors[event.isRelease() ? 1 : 0]);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Returns the live list, not a copy, so changes by callers affect what the adapter shows.
         */
        public List<EventEntry> getList() {
            return list;
        }
    }

    public class EventHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView txtState;
        TextView txtDate0, txtDate1;
        TextView txtName;

        /**
         * The two listeners are shared by all rows and attached once per holder; the event is
         * resolved at click time from the tag.
         */
        public EventHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(onItemClickListener);
            itemView.setOnLongClickListener(onItemLongClickListener);
            image = (ImageView) itemView.findViewById(R.id.image);
            txtState = (TextView) itemView.findViewById(R.id.txtState);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtDate0 = (TextView) itemView.findViewById(R.id.txtDate0);
            txtDate1 = (TextView) itemView.findViewById(R.id.txtDate1);
        }
    }

}
