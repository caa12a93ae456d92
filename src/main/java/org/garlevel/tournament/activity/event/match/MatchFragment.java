/*
 * Shows the current event's rounds as a collapsible list in which each MatchTable from
 * eventManager becomes a header row, followed by its matches while that header is open.
 * onEventRefresh rebuilds the flat adapter list from scratch after event or friend refreshes, when
 * the page becomes visible, and after a header tap. Header objects are cached by table id so their
 * open state survives each rebuild. Tapping a match lets GameUtil.openMatch decide; on result 2
 * the match is held until a "GAME" broadcast with the same id opens it. Listeners added in setView
 * are removed in onDestroy.
 */
package org.garlevel.tournament.activity.event.match;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.synodor.library.util.CharSequenceUtil;
import com.synodor.library.util.ContextUtil;
import com.synodor.library.view.recycler.EmptyView;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseFragment;
import org.garlevel.tournament.event.MatchEntry;
import org.garlevel.tournament.event.MatchTable;
import org.garlevel.tournament.event.OnEventRefreshListener;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.OnRefreshListener;
import org.garlevel.tournament.game.GameUtil;

public class MatchFragment extends BaseFragment implements OnEventRefreshListener, OnRefreshListener {
    private RecyclerView recyclerView;
    private EmptyView emptyView;
    private SwipeToLoadLayout refreshLayout;
    private RoundAdapter adapter;
    private FriendEntry user;
    /**
     * Header rows cached by table id; reusing the same objects is what keeps a round expanded or
     * collapsed across rebuilds.
     */
    private LongSparseArray<MatchEntry> matchHeaders;
    /**
     * Match waiting for its "GAME" broadcast after a queryGame request; null when nothing is
     * pending.
     */
    private MatchEntry match;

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

        emptyView.setContext(R.drawable.ic_assignment, R.string.empty_match_title, R.string.empty_match_hint);
        refreshLayout.setLoadMoreEnabled(false);
        adapter = new RoundAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The logged-in player, used to highlight their rows and to tell GameUtil whether they
        // play white.
        user = friendManager.getFriend(loginManager.getUID());
        matchHeaders = new LongSparseArray<>();

        eventManager.addEventRefreshListener(this);
        friendManager.addFriendRefreshListener(this);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Rebuilds only when the page is both visible and resumed, so a hidden page does no work;
        // the adapter from setView must already exist.
        if (isVisibleToUser && isResumed()) {
            onEventRefresh();
        }
    }

    @Override
    public void onEventRefresh() {
        refreshLayout.setRefreshing(false);
        // The whole list is rebuilt in table order. Example: three tables seen for the first time
        // give headers for rounds in order, and only the third (i + 1 == size) starts open, so
        // only its matches follow it.
        adapter.list.clear();
        List<MatchTable> tables = eventManager.getRoundMatch();
        int size = tables.size();
        for (int i = 0; i < size; i++) {
            MatchTable table = tables.get(i);
            MatchEntry header = getMatchHeader(table.getId(), table.getRound(), i + 1 == size);
            adapter.list.add(header);
            MatchEntry[] matchs = table.getMatchs();
            // A round without matches is disabled and never expands, even if its header is marked
            // open.
            if (matchs == null || matchs.length == 0) {
                header.setEnable(false);
            } else {
                header.setEnable(true);
                if (header.isOpen()) {
                    // Match rows are taken from the table on each rebuild and get the header's
                    // open flag copied onto them.
                    for (MatchEntry match : matchs) {
                        match.setOpen(header.isOpen());
                        adapter.list.add(match);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.list.isEmpty());
    }

    /**
     * The last flag and round are used only when the header is first created; later calls return
     * the cached header unchanged, with whatever open state the user left it in.
     */
    private MatchEntry getMatchHeader(long gid, int round, boolean last) {
        MatchEntry match = matchHeaders.get(gid);
        if (match == null) {
            match = new MatchEntry();
            match.setId(gid);
            match.setRound(round);
            match.setHeader(true);
            match.setOpen(last);
            matchHeaders.put(gid, match);
        }
        return match;
    }

    @Override
    public void onRefresh() {
        onEventRefresh();
    }

    @Override
    public void setListener() {
        super.setListener();
        registerReceiver("GAME");
        // Pull-to-refresh only asks eventManager to refresh; the list is redrawn and the spinner
        // stopped when the onEventRefresh callback arrives.
        refreshLayout.setOnRefreshListener(new com.aspsine.swipetoloadlayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                eventManager.refreshGroupState();
            }
        });
    }

    // load match
    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        if ("GAME".equals(intent.getAction())) {
            // The id defaults to -1 when the broadcast carries no "game" extra; clearing match
            // afterwards makes each pending open fire at most once.
            if (match != null && match.getId() == intent.getLongExtra("game", -1)) {
                GameUtil.openGame(getActivity(), eventManager, match, user.getId() == match.getWhite());
                match = null;
            }
        }
    }

    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MatchEntry match = (MatchEntry) v.getTag();
            // A header tap flips its open flag and rebuilds the whole list, which adds or drops
            // that round's match rows.
            if (match.isHeader()) {
                match.setOpen(!match.isOpen());
                onEventRefresh();
            } else {
                // Result 1 sends enterGame right away, and result 2 stores the match and queries
                // the game so onReceive can open it later. Any other result does nothing here.
                int re = GameUtil.openMatch(getActivity(), eventManager, match, user.getId() == match.getWhite());
                if (re == 1) {  // enter game
                    sendWork.enterGame(match.getId());
                } else if (re == 2) {
                    MatchFragment.this.match = match;
                    sendWork.queryGame(match.getId());
                }
            }
        }
    };

    /**
     * Holds header and match rows mixed in display order; getItemViewType picks the layout by the
     * isHeader flag.
     */
    class RoundAdapter extends RecyclerView.Adapter {
        static final int TYPE_HEADER = 0;
        static final int TYPE_BODY = 1;
        List<MatchEntry> list = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == TYPE_HEADER) {// headerview
                View item = LayoutInflater.from(getContext()).inflate(R.layout.recycler_match_header, parent, false);
                holder = new MatchHeaderHolder(item);
            } else {//itemview
                View item = LayoutInflater.from(getContext()).inflate(R.layout.recycler_match_body, parent, false);
                holder = new MatchBodyHolder(item);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            MatchEntry match = list.get(i);
            if (match.isHeader()) {
                MatchHeaderHolder holder = (MatchHeaderHolder) viewHolder;
                holder.root.setTag(match);
                holder.root.setEnabled(match.isEnable());
                // Rounds are stored from zero and shown from one, so round 0 displays as "1".
                holder.txtRound.setText(String.format(getString(R.string.round_no_), match.getRound() + 1));
                holder.txtRound.setTextColor(getResources().getColor(match.isEnable() ? R.color.primary_text_light : R.color.disabled_text_light));
                // The arrow is turned 180 degrees while the round is open.
                holder.icArrow.setRotation(match.isOpen() ? 180 : 0);
                holder.icArrow.setColorFilter(getResources().getColor(match.isEnable() ? R.color.active_icon_light : R.color.inactive_icon_light));
            } else {
                MatchBodyHolder holder = (MatchBodyHolder) viewHolder;
                holder.root.setTag(match);
                // A highlighted background is used when the logged-in user plays either colour in
                // this match.
                holder.root.setBackgroundResource(user.getId() == match.getWhite() || user.getId() == match.getBlack() ? R.drawable.bg_item_primary : R.drawable.bg_item);
                setPlayerView(match.getWhite(), holder.imgWhite, holder.txtWhite);
                setPlayerView(match.getBlack(), holder.imgBlack, holder.txtBlack);
                // The low four bits of the state select the state text; bits 0x10 and 0x20 are
                // only checked when that value is 0.
                int type = match.getState() & 0x0f;
                // A missing player (id 0) overrides any state and shows the empty-round text.
                if (match.getWhite() == 0 || match.getBlack() == 0) {
                    holder.txtState.setText(R.string.empty_round);
                    holder.txtState.setTextColor(getResources().getColor(R.color.disabled_text_light));
                } else if (type == 0) {// prepare
                    // White is checked first, so state 0x30 gives type 0 and shows white_prepare.
                    boolean whitePrepare = (match.getState() & 0x10) != 0;
                    boolean blackPrepare = (match.getState() & 0x20) != 0;
                    if (whitePrepare) {
                        holder.txtState.setText(R.string.white_prepare);
                        holder.txtState.setTextColor(getResources().getColor(R.color.lost));
                    } else if (blackPrepare) {
                        holder.txtState.setText(R.string.black_prepare);
                        holder.txtState.setTextColor(getResources().getColor(R.color.lost));
                    } else {
                        holder.txtState.setText(getResources().getStringArray(R.array.match_states)[(type)]);
                        holder.txtState.setTextColor(getResources().getColor(R.color.disabled_text_light));
                    }
                } else {
                    holder.txtState.setText(getResources().getStringArray(R.array.match_states)[(type)]);
                    holder.txtState.setTextColor(getResources().getColor(type == 0 ? R.color.disabled_text_light : type == 1 ? R.color.win : R.color.black));
                }

            }
        }

        /**
         * A positive id loads that friend's name (bold when it is the user) and icon, and tags the
         * image with the id. Otherwise the row shows the empty-round text and clears the tag.
         */
        private void setPlayerView(int id, ImageView imageView, TextView textView) {
            if (id > 0) {
                FriendEntry player = friendManager.getFriend(id);
                textView.setText(CharSequenceUtil.bold(player.getName(), user.equals(player)));
                imageView.setTag(player.getId());
                ContextUtil.loadImage(imageView, player.getIcon(), R.mipmap.display_friend);
            } else {
                textView.setText(R.string.empty_round);
                imageView.setTag(null);
                ContextUtil.loadImage(imageView, "", R.mipmap.display_friend);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.list.get(position).isHeader() ? TYPE_HEADER : TYPE_BODY;
        }
    }

    /**
     * The whole header row is clickable; its tag holds the MatchEntry set in onBindViewHolder,
     * which the click handler reads back.
     */
    public class MatchHeaderHolder extends RecyclerView.ViewHolder {
        View root;
        TextView txtRound;
        ImageView icArrow;

        public MatchHeaderHolder(View itemView) {
            super(itemView);
            root = itemView;
            root.setOnClickListener(onItemClickListener);
            txtRound = itemView.findViewById(R.id.txtRound);
            icArrow = itemView.findViewById(R.id.icArrow);
        }
    }

    public class MatchBodyHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView imgWhite, imgBlack;
        TextView txtWhite, txtBlack;
        TextView txtState;

        public MatchBodyHolder(View itemView) {
            super(itemView);
            // For match rows the click target is the inner R.id.root view, not the item view
            // itself, so the tag is set on that view.
            root = itemView.findViewById(R.id.root);
            root.setOnClickListener(onItemClickListener);
            imgWhite = itemView.findViewById(R.id.imgWhite);
            imgBlack = itemView.findViewById(R.id.imgBlack);
            txtWhite = itemView.findViewById(R.id.txtWhite);
            txtBlack = itemView.findViewById(R.id.txtBlack);
            txtState = itemView.findViewById(R.id.txtState);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the listeners that setView added, so refresh callbacks stop reaching this
        // destroyed fragment.
        eventManager.removeEventRefreshListener(this);
        friendManager.removeFriendRefreshListener(this);
        super.onDestroy();
    }
}
