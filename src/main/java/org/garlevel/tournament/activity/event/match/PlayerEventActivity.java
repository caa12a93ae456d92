/*
 * Lists every match of one player, chosen by the "uid" extra that start puts in the Intent, under
 * a title bar with that player's icon and name. onEventRefresh reloads the title and has
 * eventManager fill the adapter list with that player's matches. It runs on event and friend
 * refresh callbacks, while pull-to-refresh only triggers refreshGroupState. Tapping a match calls
 * GameUtil.openMatch: result 1 enters the game, and result 2 stores the match and queries it until
 * a "GAME" broadcast with the same id opens it.
 */
package org.garlevel.tournament.activity.event.match;

import android.app.Activity;
import android.content.Intent;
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
import com.synodor.library.view.recycler.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.event.MatchEntry;
import org.garlevel.tournament.event.OnEventRefreshListener;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.OnRefreshListener;
import org.garlevel.tournament.game.GameUtil;

public class PlayerEventActivity extends BaseActivity implements OnEventRefreshListener, OnRefreshListener {
    private View btnBack;
    private ImageView icon;
    private TextView txtTitle;
    private RecyclerView recyclerView;
    private EmptyView emptyView;
    private SwipeToLoadLayout refreshLayout;
    private GameAdapter adapter;
    private FriendEntry user;
    private MatchEntry match;

    /**
     * The uid travels as an int extra; setView reads it back with a default of 0.
     */
    public static void start(Activity context, int uid) {
        Intent intent = new Intent(context, PlayerEventActivity.class);
        intent.putExtra("uid", uid);
        context.startActivity(intent);
    }

    @Override
    public void findView() {
        super.findView();
        setContentView(R.layout.activity_player_event);
        recyclerView = findViewById(R.id.swipe_target);
        emptyView = findViewById(R.id.emptyView);
        icon = findViewById(R.id.icon);
        txtTitle = findViewById(R.id.txtTitle);
        btnBack = findViewById(R.id.btnBack);
        refreshLayout = findViewById(R.id.refreshLayout);
    }

    @Override
    public void setView() {
        super.setView();

        emptyView.setContext(R.drawable.ic_assignment, R.string.empty_game_title, R.string.empty_game_hint);
        refreshLayout.setLoadMoreEnabled(false);
        adapter = new GameAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, R.drawable.divider));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // user is the player being viewed, not necessarily the logged-in one; every isWhite test
        // in this class is about this player.
        user = friendManager.showFriend(getIntent().getIntExtra("uid", 0));
    }

    @Override
    public void setConnectView() {
        super.setConnectView();
        setTitle(txtTitle, user.getName());
    }

    @Override
    public void init() {
        super.init();
        // The title is set before the listeners are attached, so it shows even before the first
        // refresh callback.
        setConnectView();
        icon.setTag(user.getId());
        txtTitle.setTag(user.getId());
        friendManager.setOnFriendActivityListener(icon);
        friendManager.setOnFriendActivityListener(txtTitle);
        eventManager.addEventRefreshListener(this);
        friendManager.addFriendRefreshListener(this);
    }

    @Override
    public void onEventRefresh() {
        refreshLayout.setRefreshing(false);
        ContextUtil.loadImage(icon, user.getIcon(), R.mipmap.display_friend);
        txtTitle.setText(user.getName());
        // The adapter's own list is passed in to be filled with the player's matches, then the
        // view is notified.
        eventManager.getMyMatchTableList(user.getId(), adapter.list);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        onEventRefresh();
    }

    @Override
    public void setListener() {
        super.setListener();
        registerReceiver("GAME");
        btnBack.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(new com.aspsine.swipetoloadlayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                eventManager.refreshGroupState();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        if ("GAME".equals(intent.getAction())) {
            // One-shot: only the match stored by the click handler is opened, and clearing it
            // ignores repeated broadcasts.
            if (match != null && match.getId() == intent.getLongExtra("game", -1)) {
                GameUtil.openGame(this, eventManager, match, user.getId() == match.getWhite());
                match = null;
            }
        }
    }

    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MatchEntry match = (MatchEntry) v.getTag();
            int re = GameUtil.openMatch(PlayerEventActivity.this, eventManager, match, user.getId() == match.getWhite());
            if (re == 1) {  // enter game
                sendWork.enterGame(match.getId());
            } else if (re == 2) {//load match
                PlayerEventActivity.this.match = match;
                sendWork.queryGame(match.getId());
            }
        }
    };

    class GameAdapter extends RecyclerView.Adapter<GameHolder> {
        List<MatchEntry> list = new ArrayList<>();

        @Override
        public GameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(PlayerEventActivity.this).inflate(R.layout.recycler_game, parent, false);
            return new GameHolder(item);
        }

        @Override
        public void onBindViewHolder(GameHolder holder, int i) {
            MatchEntry match = list.get(i);
            holder.root.setTag(match);
            // True when the viewed player plays white; the white name is bolded in that case and
            // the black name otherwise.
            boolean isWhite = user.getId() == match.getWhite();
            holder.txtRound.setText(String.format(getString(R.string.round_no_), match.getRound() + 1));
            if (match.getWhite() > 0) {
                CharSequence name = CharSequenceUtil.bold(friendManager.getFriend(match.getWhite()).getName(), isWhite);
                holder.txtWhite.setText(name);
            } else {
                holder.txtWhite.setText(R.string.empty_round);
            }
            if (match.getBlack() > 0) {
                CharSequence name = CharSequenceUtil.bold(friendManager.getFriend(match.getBlack()).getName(), !isWhite);
                holder.txtBlack.setText(name);
            } else {
                holder.txtBlack.setText(R.string.empty_round);
            }
            // The low four bits of the state pick both the result text and its colour.
            int type = match.getState() & 0x0f;
            holder.txtResult.setText(getResources().getStringArray(R.array.match_states)[type]);
            holder.txtResult.setTextColor(getResources().getColor(getResultColor(isWhite, type)));
        }

        /**
         * Colour is relative to the viewed player. Type 2 is the win colour for white, type 3 the
         * win colour for black, 4 is the draw colour, 5 is always the lost colour, and anything
         * else is the secondary text colour. Example: a black player with type 2 gets
         * R.color.lost.
         */
        private int getResultColor(boolean isWhite, int type) {
            int resId;
            switch (type) {
                case 2:
                    resId = isWhite ? R.color.win : R.color.lost;
                    break;
                case 3:
                    resId = isWhite ? R.color.lost : R.color.win;
                    break;
                case 4:
                    resId = R.color.draw;
                    break;
                case 5:
                    resId = R.color.lost;
                    break;
                default:
                    resId = R.color.secondary_text_light;
                    break;
            }
            return resId;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

    }

    /**
     * The whole row is clickable; the tag set in onBindViewHolder carries the MatchEntry to
     * onItemClickListener.
     */
    public class GameHolder extends RecyclerView.ViewHolder {
        View root;
        TextView txtRound;
        TextView txtWhite, txtBlack;
        TextView txtResult;

        public GameHolder(View itemView) {
            super(itemView);
            root = itemView;
            root.setOnClickListener(onItemClickListener);
            txtRound = itemView.findViewById(R.id.txtRound);
            txtWhite = itemView.findViewById(R.id.txtWhite);
            txtBlack = itemView.findViewById(R.id.txtBlack);
            txtResult = itemView.findViewById(R.id.txtResult);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the listeners added in init before the activity is torn down.
        eventManager.removeEventRefreshListener(this);
        friendManager.removeFriendRefreshListener(this);
        super.onDestroy();
    }
}
