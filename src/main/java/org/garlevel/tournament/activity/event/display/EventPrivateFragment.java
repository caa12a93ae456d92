/*
 * Shows the private event list in a swipe-to-load list. The adapter's own list is handed to
 * eventManager to fill. Pulling down or up starts a query, and every result comes back through
 * onEventRefresh, which refills the list, stops both spinners and toggles the empty view. Tapping
 * a row opens that event by the id stored in the row's tag.
 */
package org.garlevel.tournament.activity.event.display;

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

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.synodor.library.util.ContextUtil;
import com.synodor.library.view.recycler.EmptyView;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.event.match.EventActivity;
import org.garlevel.tournament.app.BaseFragment;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.event.OnEventRefreshListener;

public class EventPrivateFragment extends BaseFragment implements OnEventRefreshListener {
    private RecyclerView recyclerView;
    private EmptyView emptyView;
    private SwipeToLoadLayout refreshLayout;

    private EventAdapter adapter;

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

        emptyView.setContext(R.drawable.ic_join, R.string.empty_join_title, R.string.empty_join_hint);

        adapter = new EventAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // 4 dp of top and bottom padding, left unclipped, so rows scroll through the padding while
        // the first and last rows still keep a gap from the edges.
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        recyclerView.setPadding(0, pad, 0, pad);
        recyclerView.setClipToPadding(false);
    }

    @Override
    public void init() {
        super.init();

        // The listener is added first so that later query results reach onEventRefresh. The list
        // is then filled at once from eventManager, and the empty view is shown if it has no rows.
        eventManager.addEventRefreshListener(this);
        eventManager.getPrivateList(adapter.getList());
        adapter.notifyDataSetChanged();

        emptyView.setVisibility(adapter.getItemCount() == 0);

    }

    @Override
    public void setListener() {
        super.setListener();

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-down and pull-up call the same query, differing only in the flag. Neither
                // touches the list directly; results arrive in onEventRefresh.
                eventManager.queryEventPrivateList(true);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                eventManager.queryEventPrivateList(false);
            }
        });
    }

    @Override
    public void onEventRefresh() {
        eventManager.getPrivateList(adapter.getList());
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        // After any refresh both spinners stop.
        refreshLayout.setLoadingMore(false);

        emptyView.setVisibility(adapter.getItemCount() == 0);
    }

    @Override
    public void onDestroy() {
        eventManager.removeEventRefreshListener(this);

        super.onDestroy();
    }

    /**
     * Shared by every row. It reads the event id that onBindViewHolder stored as a Long in the
     * row's tag, so only bound rows can be clicked.
     */
    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long event = (Long) v.getTag();
            EventActivity.start(getActivity(), event);
        }
    };

    public class EventHolder extends RecyclerView.ViewHolder {

        View root;
        ImageView image;
        TextView txtState;
        TextView txtName;
        TextView txtDate0;
        TextView txtDate1;

        public EventHolder(View itemView) {
            super(itemView);

            root = itemView;
            root.setOnClickListener(onItemClickListener);
            image = (ImageView) itemView.findViewById(R.id.image);
            txtState = (TextView) itemView.findViewById(R.id.txtState);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtDate0 = (TextView) itemView.findViewById(R.id.txtDate0);
            txtDate1 = (TextView) itemView.findViewById(R.id.txtDate1);
        }
    }

    class EventAdapter extends RecyclerView.Adapter<EventHolder> {
        private List<EventEntry> list;
        private String[] stateStrs;
        private int[] stateColors;
        /**
         * Image size is the same for every row: half the screen width minus 12 dp, at a 3:2 ratio.
         * For example, 1080 px at density 3 gives 540 - 36 = 504 by 336 px.
         */
        private int imageWide, imageHigh;
        private String dateFormat;

        public EventAdapter() {
            list = new ArrayList<>();
            stateStrs = getResources().getStringArray(R.array.event_states);
            // Holds exactly three colors, matched by index to the strings of event_states.
            stateColors = new int[3];
            stateColors[0] = getResources().getColor(R.color.event_state_0);
            stateColors[1] = getResources().getColor(R.color.event_state_1);
            stateColors[2] = getResources().getColor(R.color.event_state_2);

            DisplayMetrics display = getResources().getDisplayMetrics();
            imageWide = (int) (display.widthPixels / 2 - 12 * display.density);
            imageHigh = imageWide * 2 / 3;

            dateFormat = getString(R.string.date_format_date);
        }

        @Override
        public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.recycler_event_join, parent, false);
            return new EventHolder(itemView);
        }

        @Override
        public void onBindViewHolder(EventHolder holder, int position) {
            EventEntry event = list.get(position);
            holder.root.setTag(event.getId());
            holder.image.getLayoutParams().width = imageWide;
            holder.image.getLayoutParams().height = imageHigh;

            ContextUtil.loadImage(holder.image, event.getDisplayImageBigUrl(), R.mipmap.display_event_b);
            holder.txtName.setText(event.getName());
            holder.txtDate0.setText(DateFormat.format(dateFormat, event.getStartTime()) + " " + getString(R.string.start));
            holder.txtDate1.setText(DateFormat.format(dateFormat, event.getEndTime()) + " " + getString(R.string.end));

            // getState is used as an index into both stateStrs and stateColors, so it must lie
            // between 0 and 2.
            holder.txtState.setText(stateStrs[event.getState()]);

            // The state label's background must be a GradientDrawable; its fill is recolored on
            // each bind to match the state.
            GradientDrawable circle = (GradientDrawable) holder.txtState.getBackground();
            circle.setColor(stateColors[event.getState()]);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Returns the adapter's own list, which eventManager fills; notifyDataSetChanged must
         * follow each change to it.
         */
        public List<EventEntry> getList() {
            return list;
        }
    }
}
