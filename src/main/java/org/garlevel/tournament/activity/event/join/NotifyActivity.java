/*
 * Lists the stored notifications from NotifyManager in a RecyclerView and opens the matching event
 * screen when a row is tapped. In setView the adapter's list is replaced with the manager's list,
 * and the empty view is shown or hidden from that list. Each row shows a friendly day plus a
 * 24-hour time, and a message built from the event and group names and the round. One click
 * listener is shared by every row holder. It reads the NotifyEntry that onBindViewHolder stored as
 * the row's tag, and passes that entry's event and group to EventActivity.start.
 */
package org.garlevel.tournament.activity.event.join;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synodor.library.util.DateUtil;
import com.synodor.library.view.recycler.EmptyView;
import com.synodor.library.view.recycler.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.event.match.EventActivity;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.event.JoinEntry;
import org.garlevel.tournament.event.NotifyManager;

public class NotifyActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private EmptyView emptyView;
    private NotifyAdapter adapter;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, NotifyActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void findView() {
        super.findView();

        setContentView(R.layout.activity_recycler);
        emptyView = (EmptyView) findViewById(R.id.emptyView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    @Override
    public void setView() {
        super.setView();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new NotifyAdapter();
        // The adapter's default empty ArrayList is swapped for the manager's list, so the adapter
        // shows whatever that list holds.
        adapter.list= NotifyManager.getInstance(this).getList();

        emptyView.setContext(R.drawable.ic_notifications, R.string.empty_notify_title, R.string.empty_notify_hint);
        // Visibility is set only here, from the list's size at setup, so the empty view does not
        // follow later changes to the list.
        emptyView.setVisibility(adapter.list.isEmpty() ? View.VISIBLE : View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, R.drawable.divider));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setConnectView() {
        super.setConnectView();

        setActionBarTitle(R.string.event_notify);
    }

    /**
     * Shared by all holders; it depends on onBindViewHolder having set the row's tag to a
     * NotifyEntry, or the cast fails.
     */
    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NotifyManager.NotifyEntry entry = (NotifyManager.NotifyEntry) v.getTag();
            EventActivity.start(NotifyActivity.this, entry.getJoin().getEvent(), entry.getJoin().getGroup());
        }
    };

    class NotifyAdapter extends RecyclerView.Adapter<NotifyHolder> {

        List<NotifyManager.NotifyEntry> list = new ArrayList<>();

        @Override
        public NotifyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(NotifyActivity.this).inflate(R.layout.recycler_notify, parent, false);
            return new NotifyHolder(itemView);
        }

        @Override
        public void onBindViewHolder(NotifyHolder holder, int position) {
            NotifyManager.NotifyEntry notify = list.get(position);
            // The tag is how the shared click listener learns which entry the tapped row shows,
            // since the listener has no position.
            holder.itemView.setTag(notify);

            // The day text and the clock are joined by one space, for example the friendly day
            // followed by "14:05".
            holder.txtTime.setText(DateUtil.getFriendlyDay(NotifyActivity.this, notify.getTime())+" "+DateFormat.format("HH:mm", notify.getTime()));
            // Rounds are shown one-based: a stored round of 0 is displayed as 1.
            holder.txtContext.setText(String.format(getString(R.string.hint_notify_context), getName(notify.getJoin()), notify.getRound()+1));
        }

        /**
         * Looks up the event for the join and appends the first group whose number equals the
         * join's group directly to the event name, with no separator. For example, event "Cup" and
         * group "A" give "CupA". With null groups or no match, only the event name is returned.
         */
        private String getName(JoinEntry join){
            EventEntry event = eventManager.getEvent(join.getEvent());
            String name = event.getName();

            List<EventEntry.Group> groups = event.getGroups();
            if(groups!=null){
                for(EventEntry.Group group : groups){
                    if(group.getNo()==join.getGroup()){
                        name+=group.getName();
                        break;
                    }
                }
            }

            return name;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * Views are looked up once per holder and reused on every bind; the click listener is attached
     * once at creation.
     */
    public class NotifyHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView txtTime;
        TextView txtContext;

        public NotifyHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            txtTime = (TextView) itemView.findViewById(R.id.txtTime);
            txtContext = (TextView) itemView.findViewById(R.id.txtContext);

            itemView.setOnClickListener(onItemClickListener);
        }
    }


    /**
     * Returns true for every item, so all menu selections are treated as handled, even unknown
     * ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        return true;
    }

}
