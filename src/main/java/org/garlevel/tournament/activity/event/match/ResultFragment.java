/*
 * Builds and shows a standings table for the current event group inside a pull-to-refresh list. On
 * every event or friend refresh, onEventRefresh refills the adapter's list from the event manager
 * and ranks it. It ranks in blocks of four or as one Swiss-style table, chosen by the group's
 * pairing value. It then puts a null placeholder at index 0, which the adapter draws as a column
 * header. Body rows look up their player through the friend manager, highlight the logged-in user
 * and open PlayerEventActivity with that player's id when tapped.
 */
package org.garlevel.tournament.activity.event.match;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.synodor.library.util.CharSequenceUtil;
import com.synodor.library.view.recycler.EmptyView;
import com.synodor.library.view.recycler.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseFragment;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.event.OnEventRefreshListener;
import org.garlevel.tournament.event.ResultTable;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.OnRefreshListener;
import org.garlevel.tournament.util.ComparatorBuilder;

public class ResultFragment extends BaseFragment implements OnEventRefreshListener, OnRefreshListener {
    private RankAdapter adapter;
    private RecyclerView recyclerView;
    private EmptyView emptyView;
    private SwipeToLoadLayout refreshLayout;

    /**
     * Reads the player id that onBindViewHolder stored as the row's tag; only body rows get this
     * listener, so tapping the header row does nothing.
     */
    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int uid = (int) v.getTag();
            PlayerEventActivity.start(getActivity(), uid);
        }
    };

    @Override
    public void findView(LayoutInflater inflater, ViewGroup container) {
        super.findView(inflater, container);
        root = inflater.inflate(R.layout.content_recycler_refresh, container, false);
        recyclerView = root.findViewById(R.id.swipe_target);
        emptyView = root.findViewById(R.id.emptyView);
        refreshLayout = root.findViewById(R.id.refreshLayout);
    }

    @Override
    public void setView() {
        super.setView();
        emptyView.setContext(R.drawable.ic_format_list_numbered, R.string.empty_rank_title, R.string.empty_rank_hint);
        refreshLayout.setLoadMoreEnabled(false);
        adapter = new RankAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext(), R.drawable.divider));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Both registrations here are paired with removals in onDestroy, so the managers stop
        // calling back once the fragment is gone.
        eventManager.addEventRefreshListener(this);
        friendManager.addFriendRefreshListener(this);
    }

    @Override
    public void onEventRefresh() {
        // Stops the pull-to-refresh spinner started through setListener, whichever of the two
        // managers triggered this refresh.
        refreshLayout.setRefreshing(false);
        // The adapter's own list is passed in, so whatever getResultTable leaves in it is exactly
        // what gets ranked and displayed; no separate copy is kept.
        eventManager.getResultTable(adapter.list);
        EventEntry.Group group = eventManager.getGroupEntry();
        // A null group falls through to the single Swiss ranking; only a pairing value of 1 ranks
        // in blocks of four.
        if (group != null && group.getPairing() == 1) {
            setQRank(adapter.list);
        } else {
            setSwissRank(adapter.list);
        }
        // Emptiness is checked before the header placeholder is added, so an event with no results
        // shows the empty view and no header row.
        emptyView.setVisibility(adapter.list.isEmpty());
        if (!adapter.list.isEmpty()) {
            // The null at index 0 is the header slot: getItemViewType maps position 0 to the
            // header type, and onBindViewHolder never reads list.get(0). It is added after
            // ranking, so the sort never meets a null.
            adapter.list.add(0, null);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 瑞士排名，积分和第二积分相同者名次并列
     */
    private void setSwissRank(List<ResultTable.ResultEntry> list) {
        // Ranks come from sorted positions, so the comparator must put equal score pairs side by
        // side for ties to be found. Example: (300, 150), (300, 150), (200, 90) get ranks 1, 1, 3:
        // a tie copies the previous rank, and the next distinct entry takes its index plus one.
        Collections.sort(list, ComparatorBuilder.resultComparator);
        for (int n = 0; n < list.size(); n++) {
            ResultTable.ResultEntry entry = list.get(n);
            if (n == 0) {
                entry.setRank(1);
            } else {
                ResultTable.ResultEntry before = list.get(n - 1);
                if (before.getScore() == entry.getScore() && before.getSecondScore() == entry.getSecondScore()) {
                    entry.setRank(before.getRank());
                } else {
                    entry.setRank(n + 1);
                }
            }
        }
    }

    /**
     * 按每四人一组分别排名，剩余不足四人并入当前组
     */
    private void setQRank(List<ResultTable.ResultEntry> list) {
        // Blocks follow the incoming order of list, which is not sorted first; only each block is
        // sorted by setSwissRank, and its ranks restart at 1.
        Queue<ResultTable.ResultEntry> copy = new LinkedList<>();
        copy.addAll(list);
        list.clear();
        List<ResultTable.ResultEntry> group = new ArrayList<>();
        while (true) {
            group.clear();
            for (int n = 0; n < 4; n++) {
                ResultTable.ResultEntry entry = copy.poll();
                if (entry == null) {
                    break;
                }
                group.add(entry);
            }
            if (group.isEmpty()) {
                return;
            }
            // Example with 10 entries: the first pass takes 4 and leaves 6, so it stays a block of
            // 4. The second takes 4 and leaves 2, which merge into a block of 6. The third finds
            // the queue empty and returns. With 3 entries, the one pass takes all 3 and the merge
            // adds nothing.
            if (copy.size() < 4) {
                group.addAll(copy);
                copy.clear();
            }
            setSwissRank(group);
            // addAll copies the references before group is cleared on the next pass, so the ranked
            // entries survive in list.
            list.addAll(group);
        }
    }

    @Override
    public void onRefresh() {
        // Rows show friend data, so a friend refresh rebuilds and rebinds the whole table through
        // the same path as an event refresh.
        onEventRefresh();
    }

    @Override
    public void setListener() {
        super.setListener();
        refreshLayout.setOnRefreshListener(new com.aspsine.swipetoloadlayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only asks the event manager to refresh; the list itself is rebuilt in
                // onEventRefresh, which also stops the spinner.
                eventManager.refreshGroupState();
            }
        });
    }

    @Override
    public void onDestroy() {
        friendManager.removeFriendRefreshListener(this);
        eventManager.removeEventRefreshListener(this);
        super.onDestroy();
    }

    /**
     * Has the same seven columns as RankBodyHolder but no click listener; onBindViewHolder fills
     * it with column titles.
     */
    public class RankHeaderHolder extends RecyclerView.ViewHolder {
        TextView txtRank;
        TextView txtName;
        TextView txtWin;
        TextView txtLost;
        TextView txtDraw;
        TextView txtScore;
        TextView txtSecondScore;

        public RankHeaderHolder(View itemView) {
            super(itemView);
            txtRank = itemView.findViewById(R.id.txtRank);
            txtName = itemView.findViewById(R.id.txtName);
            txtWin = itemView.findViewById(R.id.txtWin);
            txtLost = itemView.findViewById(R.id.txtLost);
            txtDraw = itemView.findViewById(R.id.txtDraw);
            txtScore = itemView.findViewById(R.id.txtScore);
            txtSecondScore = itemView.findViewById(R.id.txtSecondScore);
        }
    }

    public class RankBodyHolder extends RecyclerView.ViewHolder {
        TextView txtRank;
        TextView txtName;
        TextView txtWin;
        TextView txtLost;
        TextView txtDraw;
        TextView txtScore;
        TextView txtSecondScore;

        public RankBodyHolder(View itemView) {
            super(itemView);
            txtRank = itemView.findViewById(R.id.txtRank);
            txtName = itemView.findViewById(R.id.txtName);
            txtWin = itemView.findViewById(R.id.txtWin);
            txtLost = itemView.findViewById(R.id.txtLost);
            txtDraw = itemView.findViewById(R.id.txtDraw);
            txtScore = itemView.findViewById(R.id.txtScore);
            txtSecondScore = itemView.findViewById(R.id.txtSecondScore);
            itemView.setOnClickListener(onItemClickListener);
        }
    }

    /**
     * Type 0 is the header at position 0 and type 1 every other row. Both inflate the same row
     * layout and differ only in holder class and in how they are bound.
     */
    class RankAdapter extends RecyclerView.Adapter {
        List<ResultTable.ResultEntry> list = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                View itemView = LayoutInflater.from(getContext())
                        .inflate(R.layout.recycler_result, parent, false);
                holder = new RankHeaderHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(getContext())
                        .inflate(R.layout.recycler_result, parent, false);
                holder = new RankBodyHolder(itemView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (position == 0) {
                int color = getResources().getColor(R.color.secondary_text_light);
                // Header text is set to size 13 in the secondary colour; body rows are not
                // restyled and keep the layout's own text style.
                int size = 13;
                RankHeaderHolder holder = (RankHeaderHolder) viewHolder;
                holder.txtRank.setText(R.string.rank);
                holder.txtRank.setTextSize(size);
                holder.txtRank.setTextColor(color);

                holder.txtName.setText(R.string.name);
                holder.txtName.setTextSize(size);
                holder.txtName.setTextColor(color);

                holder.txtWin.setText(R.string.win);
                holder.txtWin.setTextSize(size);
                holder.txtWin.setTextColor(color);

                holder.txtLost.setText(R.string.lost);
                holder.txtLost.setTextSize(size);
                holder.txtLost.setTextColor(color);

                holder.txtDraw.setText(R.string.draw);
                holder.txtDraw.setTextSize(size);
                holder.txtDraw.setTextColor(color);

                holder.txtScore.setText(R.string.score1);
                holder.txtScore.setTextSize(size);
                holder.txtScore.setTextColor(color);

                holder.txtSecondScore.setText(R.string.score2);
                holder.txtSecondScore.setTextSize(size);
                holder.txtSecondScore.setTextColor(color);
            } else {
                ResultTable.ResultEntry entry = list.get(position);
                FriendEntry friend = friendManager.getFriend(entry.getPlayer());
                RankBodyHolder holder = (RankBodyHolder) viewHolder;
                // The logged-in user's own row gets the primary background and a bold name.
                boolean host = friend.getId() == loginManager.getUID();

                holder.itemView.setBackgroundResource(host ? R.drawable.bg_item_primary : R.drawable.bg_item);
                // The tag holds the friend id that onItemClickListener casts back to int.
                holder.itemView.setTag(friend.getId());

                holder.txtRank.setText(String.valueOf(entry.getRank()));
                holder.txtName.setText(CharSequenceUtil.bold(friend.getName(), host));
                holder.txtWin.setText(String.valueOf(entry.getWin()));
                holder.txtLost.setText(String.valueOf(entry.getLost()));
                holder.txtDraw.setText(String.valueOf(entry.getDraw()));
                // Scores are held in hundredths and shown as floats: 350 displays as 3.5 and 300
                // as 3.0.
                holder.txtScore.setText(String.valueOf(entry.getScore() / 100f));
                holder.txtSecondScore.setText(String.valueOf(entry.getSecondScore() / 100f));
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
