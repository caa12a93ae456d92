/*
 * Shows the public tournaments the logged-in user can see, in a pull-to-refresh RecyclerView.
 * Loading happens in two steps. queryPublicEvent asks the event manager for the global list (key
 * 0) and for each club where the user's role is positive. The manager later calls onEventRefresh,
 * which rebuilds the adapter list from its cached lists for the same keys, sorts it and toggles
 * the empty view. A pull gesture or a successful CREATE_EVENT broadcast restarts the query, and
 * tapping a card opens the join screen or the match screen depending on the event's state.
 */
package org.garlevel.tournament.activity.event.display;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.synodor.library.util.ContextUtil;
import com.synodor.library.view.recycler.EmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.event.join.JoinActivity;
import org.garlevel.tournament.activity.event.match.EventActivity;
import org.garlevel.tournament.app.BaseFragment;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.event.OnEventRefreshListener;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.util.ComparatorBuilder;

public class EventPublicFragment extends BaseFragment implements OnEventRefreshListener {

    private RecyclerView recyclerView;
    private EmptyView emptyView;
    private SwipeToLoadLayout refreshLayout;
    private EventAdapter adapter;
    /**
     * Profile of the logged-in user, resolved in init; its club and role lists decide which club
     * lists are queried and merged.
     */
    private FriendEntry user;

    @Override
    public void findView(LayoutInflater inflater, ViewGroup container) {
        super.findView(inflater, container);
        root = inflater.inflate(R.layout.content_recycler_refresh, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.swipe_target);
        emptyView = (EmptyView) root.findViewById(R.id.emptyView);
        refreshLayout = (SwipeToLoadLayout) root.findViewById(R.id.refreshLayout);
    }

    @Override
    public void setView() {
        super.setView();
        emptyView.setContext(R.drawable.ic_play, R.string.empty_tournament_title, R.string.empty_tournament_hint);
        adapter = new EventAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        refreshLayout.setLoadMoreEnabled(false);
        // Converts 4dp to whole pixels by truncation, e.g. density 2.75 gives 11 px. With
        // clipToPadding off, items scroll through this top and bottom gap instead of being cut at
        // it.
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        recyclerView.setPadding(0, pad, 0, pad);
        recyclerView.setClipToPadding(false);
    }

    @Override
    public void init() {
        super.init();
        // user must be resolved before queryPublicEvent runs below, since the query reads its
        // clubs and roles.
        user = friendManager.getFriend(loginManager.getUID());
        // Registered before the first query so its answer reaches onEventRefresh; onDestroy
        // removes it again.
        eventManager.addEventRefreshListener(this);
        queryPublicEvent();
    }

    @Override
    public void setListener() {
        super.setListener();
        registerReceiver("CREATE_EVENT");
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                queryPublicEvent();
            }
        });
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        // Only a CREATE_EVENT whose result extra is "succ" reloads the lists; any other result is
        // ignored.
        if ("CREATE_EVENT".equals(intent.getAction())) {
            String result = intent.getStringExtra("result");
            if ("succ".equals(result)) {
                queryPublicEvent();
            }
        }
    }

    /**
     * Only fires requests; the lists arrive later through onEventRefresh. roles and clubs are read
     * as parallel lists, so roles.get(n) > 0 selects clubs.get(n): for roles [0, 2] and clubs [7,
     * 9], only club 9 is queried besides the global list.
     */
    private void queryPublicEvent() {
        // 全局比赛
        eventManager.queryEventPublicList(0);
        // 俱乐部比赛
        List<Integer> clubs = user.getClubs();
        List<Integer> roles = user.getRoles();
        for (int n = 0; n < roles.size(); n++) {
            if (roles.get(n) > 0) {
                eventManager.queryEventPublicList(clubs.get(n));
            }
        }
    }

    @Override
    public void onEventRefresh() {
        // Clearing first makes each callback a full rebuild from the manager's cache, so repeated
        // refreshes never stack duplicate entries. The same role filter as queryPublicEvent picks
        // which club lists are appended.
        adapter.list.clear();
        // 全局比赛
        eventManager.getPublicList(0, adapter.list);
        // 俱乐部比赛
        List<Integer> clubs = user.getClubs();
        List<Integer> roles = user.getRoles();
        for (int n = 0; n < roles.size(); n++) {
            if (roles.get(n) > 0) {
                eventManager.getPublicList(clubs.get(n), adapter.list);
            }
        }
        Collections.sort(adapter.list, ComparatorBuilder.eventComparator);
        adapter.notifyDataSetChanged();
        // Stops the pull-to-refresh spinner whether or not anything changed.
        refreshLayout.setRefreshing(false);
        emptyView.setVisibility(adapter.getItemCount() == 0);
    }

    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the event id that onBindViewHolder placed on the clicked layout.
            long event = (long) v.getTag();
            // State 1 opens JoinActivity for signing up; every other state opens EventActivity.
            if (eventManager.getEvent(event).getState() == 1) {
                JoinActivity.start(getActivity(), event);
            } else {
                EventActivity.start(getActivity(), event);
            }
        }
    };

    public class EventHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView txtState,
                txtName, txtDescription,
                txtDate;
        View layState,layout;

        public EventHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            txtState = (TextView) itemView.findViewById(R.id.txtState);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtDescription = (TextView) itemView.findViewById(R.id.txtDescription);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            layState= itemView.findViewById(R.id.layState);
            layout = itemView.findViewById(R.id.layout);
        }
    }

    /**
     * Binds EventEntry items to tournament cards; list is filled and sorted only by
     * onEventRefresh.
     */
    class EventAdapter extends RecyclerView.Adapter<EventHolder> {
        private List<EventEntry> list = new ArrayList<>();
        private String[] stateStrs;
        private int[] stateColors;
        private int imageHigh;
        private String dateFormat;

        public EventAdapter() {
            stateStrs = getResources().getStringArray(R.array.event_states);
            // Three colors here, so event states are expected in 0..2, and the same state indexes
            // stateStrs.
            stateColors = new int[3];
            stateColors[0] = getResources().getColor(R.color.event_state_0);
            stateColors[1] = getResources().getColor(R.color.event_state_1);
            stateColors[2] = getResources().getColor(R.color.event_state_2);
            DisplayMetrics display = getResources().getDisplayMetrics();
            // Card image height is a third of the screen width minus 16dp, truncated first and
            // then integer-divided: 1080 px wide at density 3 gives (1080 - 48) / 3 = 344 px.
            imageHigh = (int) (display.widthPixels - 16 * display.density) / 3;
            dateFormat = getString(R.string.date_format_date);
        }

        @Override
        public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.recycler_event_tournament, parent, false);
            // Every card shares one listener; the tapped event is identified by the tag set on
            // bind.
            itemView.findViewById(R.id.layout).setOnClickListener(onItemClickListener);
            return new EventHolder(itemView);
        }

        @Override
        public void onBindViewHolder(EventHolder holder, int position) {
            EventEntry event = list.get(position);
            holder.layout.setTag(event.getId());
            // Set on every bind because holders are recycled between rows.
            holder.image.getLayoutParams().height = imageHigh;
            ContextUtil.loadImage(holder.image, event.getDisplayImageSmallUrl(), R.mipmap.display_event_a);
            holder.txtName.setText(event.getName());
            holder.txtDate.setText(
                    DateFormat.format(dateFormat, event.getStartTime()) +
                            " ~ " +
                            DateFormat.format(dateFormat, event.getEndTime()));
            holder.txtDescription.setText(event.getDescription());
            // The state indexes both the label array and the color array. The background is cast
            // to GradientDrawable, so the txtState layout needs a shape drawable behind it.
            holder.txtState.setText(stateStrs[event.getState()]);
            ((GradientDrawable) holder.txtState.getBackground()).setColor(stateColors[event.getState()]);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so the event manager stops calling back into this
        // fragment.
        eventManager.removeEventRefreshListener(this);
        super.onDestroy();
    }
}
