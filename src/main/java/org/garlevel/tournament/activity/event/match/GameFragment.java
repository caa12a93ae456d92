/*
 * Shows the logged-in player's matches in an event: a list of their match table plus a bottom
 * sheet with the current round's start time, both players, the match state and a ready button.
 * onEventRefresh pulls everything from eventManager, fills the adapter's list and redraws the
 * sheet; it runs on event refreshes, friend refreshes and when the fragment becomes visible while
 * resumed, and pull-to-refresh only asks eventManager.refreshGroupState. Tapping a row asks
 * GameUtil.openMatch what to do; result 2 stores the match in a field, and a later "GAME"
 * broadcast with that id opens the game. setView, setListener and onEventRefresh use the views
 * found in findView, and onEventRefresh and the adapter use user, set in init.
 */
package org.garlevel.tournament.activity.event.match;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.synodor.library.dialog.SimpleDialogBuilder;
import com.synodor.library.util.CharSequenceUtil;
import com.synodor.library.util.ContextUtil;
import com.synodor.library.util.DateUtil;
import com.synodor.library.view.recycler.EmptyView;
import com.synodor.library.view.recycler.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseFragment;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.event.MatchEntry;
import org.garlevel.tournament.event.OnEventRefreshListener;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.OnRefreshListener;
import org.garlevel.tournament.game.GameUtil;

public class GameFragment extends BaseFragment implements OnEventRefreshListener, OnRefreshListener {
    private SwipeToLoadLayout refreshLayout;
    private RecyclerView recyclerView;
    private EmptyView emptyView;
    private GameAdapter adapter;

    private TextView txtRound;
    private TextView txtTime;

    private TextView txtHint;
    private Button btnReady;

    private ImageView imgWhite;
    private ImageView imgBlack;
    private TextView txtWhite;
    private TextView txtBlack;
    private TextView txtState;

    private View layMatch;
    private View bottomSheet;

    /**
     * The logged-in player, looked up once in init; it decides which side the user plays and whose
     * name is drawn bold.
     */
    private FriendEntry user;

    @Override
    public void findView(LayoutInflater inflater, ViewGroup container) {
        super.findView(inflater, container);
        root = inflater.inflate(R.layout.fragment_game, container, false);

        refreshLayout = (SwipeToLoadLayout) root.findViewById(R.id.refreshLayout);
        recyclerView = (RecyclerView) root.findViewById(R.id.swipe_target);
        emptyView = (EmptyView) root.findViewById(R.id.emptyView);

        txtRound = (TextView) root.findViewById(R.id.txtRound);
        txtTime = (TextView) root.findViewById(R.id.txtTime);
        txtHint = (TextView) root.findViewById(R.id.txtHint);
        btnReady = (Button) root.findViewById(R.id.btnReady);

        imgWhite = (ImageView) root.findViewById(R.id.imgWhite);
        imgBlack = (ImageView) root.findViewById(R.id.imgBlack);
        txtWhite = (TextView) root.findViewById(R.id.txtWhite);
        txtBlack = (TextView) root.findViewById(R.id.txtBlack);
        txtState = (TextView) root.findViewById(R.id.txtState);

        layMatch = root.findViewById(R.id.layMatch);
        bottomSheet = root.findViewById(R.id.bottomSheet);
    }

    @Override
    public void setView() {
        super.setView();
        emptyView.setVisibility(View.GONE);
        refreshLayout.setLoadMoreEnabled(false);

        adapter = new GameAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext(), R.drawable.divider));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void init() {
        super.init();
        user = friendManager.getFriend(loginManager.getUID());
        // Both listeners are removed again in onDestroy.
        eventManager.addEventRefreshListener(this);
        friendManager.addFriendRefreshListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes only while resumed, so a fragment that becomes visible before it is resumed is
        // not redrawn here.
        if (isVisibleToUser && isResumed())
            onEventRefresh();
    }

    @Override
    public void onEventRefresh() {
        // Whatever started this refresh, the pull-to-refresh spinner is stopped here, which also
        // ends the refresh started in setListener.
        refreshLayout.setRefreshing(false);
        // adapter.list is handed to eventManager to fill, then the adapter is told to redraw the
        // whole list.
        eventManager.getMyMatchTableList(user.getId(), adapter.list);
        adapter.notifyDataSetChanged();

        MatchEntry match = eventManager.getMyCurrentMatch(user.getId());
        int round = match.getRound();
        int roundState = match.getRoundState();
        // When roundState is 2 the sheet shows the next round: match round 1 becomes index 2, so
        // times[2] is used and the label reads round 3.
        if (roundState == 2)
            round++;

        long[] times = eventManager.getRoundTimes();
        // The sheet is hidden when there are no round times or the index falls outside them, e.g.
        // with 3 times and round 2 finished the index becomes 3 and nothing is shown.
        if (times == null || times.length == 0 || round < 0 || round >= times.length) {
            bottomSheet.setVisibility(View.GONE);
        } else {
            bottomSheet.setVisibility(View.VISIBLE);

            // The event id comes from the hosting activity's intent extra "event", defaulting to
            // 0.
            EventEntry event = eventManager.getEvent(getActivity().getIntent().getLongExtra("event", 0));
            // prepare is in milliseconds and is shown in whole minutes: 300000 gives 5, and
            // integer division turns 90000 into 1.
            if (event.getPrepare() > 0)
                txtHint.setText(String.format(getString(R.string.hint_round_time), event.getPrepare() / 1000 / 60));
            else
                txtHint.setText("");

            txtRound.setText(String.format(getString(R.string.round_no_), round + 1));
            txtTime.setText(DateUtil.getFriendlyDay(getContext(), times[round]) + " " + DateFormat.format("HH:mm", times[round]) + " " + getString(R.string.begin));

            // Without a match id above 0 the player block is made INVISIBLE rather than GONE, so
            // the sheet keeps its layout.
            if (match.getId() > 0) {
                layMatch.setVisibility(View.VISIBLE);
                setPlayerView(match.getWhite(), imgWhite, txtWhite);
                setPlayerView(match.getBlack(), imgBlack, txtBlack);

                // the low four bits of the state hold the match result
                int state = match.getState() & 0xf;
                // State 0 means no result yet; any other value indexes match_states directly and
                // hides the button.
                if (state == 0) {
                    // A player id of 0 on either side means the round has no opponent, shown as an
                    // empty round.
                    if (match.getWhite() != 0 && match.getBlack() != 0) {
                        // With roundState 2 the button is shown but disabled, so no ready request
                        // can be sent.
                        if (roundState == 2) {
                            txtState.setText(getResources().getStringArray(R.array.match_states)[state]);
                            txtState.setTextColor(getResources().getColor(R.color.disabled_text_light));
                            btnReady.setEnabled(false);
                            btnReady.setText(R.string.ready);
                            btnReady.setVisibility(View.VISIBLE);
                        } else if (roundState == 0) {
                            // True when the user is the white player.
                            boolean whiteReady = user.getId() == match.getWhite();
                            // 0x10 and 0x20 flag the white and black player as ready
                            boolean white = (match.getState() & 0x10) != 0;
                            boolean black = (match.getState() & 0x20) != 0;

                            // The button tag holds what a press does: true calls readyGame, false
                            // cancelReadyGame. If white is ready and the user is white, the tag is
                            // false and the text reads already. The white flag is checked first,
                            // so when both flags are set only this branch runs.
                            if (white) {
                                txtState.setText(getString(R.string.white_prepare));
                                btnReady.setTag(!whiteReady);
                                btnReady.setText(whiteReady ? R.string.already : R.string.ready);
                            } else if (black) {
                                txtState.setText(getString(R.string.black_prepare));
                                btnReady.setTag(whiteReady);
                                btnReady.setText(whiteReady ? R.string.ready : R.string.already);
                            } else {
                                txtState.setText(getString(R.string.please_prepare));
                                btnReady.setTag(true);
                                btnReady.setText(R.string.ready);
                            }

                            txtState.setTextColor(getResources().getColor(R.color.lost));
                            btnReady.setEnabled(true);
                            btnReady.setVisibility(View.VISIBLE);
                        } else {
                            txtState.setText(R.string.error_round_timeout);
                            txtState.setTextColor(getResources().getColor(R.color.lost));
                            btnReady.setVisibility(View.GONE);
                        }
                    } else {
                        txtState.setText(R.string.empty_round);
                        txtState.setTextColor(getResources().getColor(R.color.disabled_text_light));
                        btnReady.setVisibility(View.GONE);
                    }
                } else {
                    txtState.setText(getResources().getStringArray(R.array.match_states)[state]);
                    // Result 1 is drawn in the win colour, every other result in black.
                    txtState.setTextColor(getResources().getColor(state == 1 ? R.color.win : R.color.black));
                    btnReady.setVisibility(View.GONE);
                }
            } else {
                layMatch.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Friend data changed, so names and icons are redrawn through the full event refresh.
        onEventRefresh();
    }

    /**
     * Fills one side of the sheet: a positive uid shows that friend's name, bold when it is the
     * user, and icon, and stores the id in the image tag; otherwise it shows the empty-round text
     * and the default icon.
     */
    private void setPlayerView(int uid, ImageView imageView, TextView textView) {
        if (uid > 0) {
            FriendEntry player = friendManager.getFriend(uid);
            textView.setText(CharSequenceUtil.bold(player.getName(), user.equals(player)));

            imageView.setTag(player.getId());
            ContextUtil.loadImage(imageView, player.getIcon(), R.mipmap.display_friend);
        } else {
            textView.setText(R.string.empty_round);
            ContextUtil.loadImage(imageView, "", R.mipmap.display_friend);
        }
    }

    @Override
    public void setListener() {
        super.setListener();
        // Subscribes to "GAME" broadcasts, which arrive in onReceive.
        registerReceiver("GAME");
        friendManager.setOnFriendActivityListener(imgWhite);
        friendManager.setOnFriendActivityListener(imgBlack);
        txtRound.setOnClickListener(this);
        btnReady.setOnClickListener(this);
        // A pull only requests new group state; the spinner stays until onEventRefresh runs.
        refreshLayout.setOnRefreshListener(new com.aspsine.swipetoloadlayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                eventManager.refreshGroupState();
            }
        });
    }

    /**
     * The match waiting for a game reply, set only when openMatch returns 2 and cleared once the
     * matching "GAME" broadcast is handled.
     */
    private MatchEntry match;

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        // The broadcast's "game" extra defaults to -1, so an intent without it never matches a
        // real match id.
        if ("GAME".equals(intent.getAction()) && match != null && match.getId() == intent.getLongExtra("game", -1)) {
            // Passes whether the user plays white so the game opens from that side.
            GameUtil.openGame(getActivity(), eventManager, match, user.getId() == match.getWhite());
            match = null;
        }
    }

    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the MatchEntry stored in onBindViewHolder.
            MatchEntry match = (MatchEntry) v.getTag();
            int result = GameUtil.openMatch(getActivity(), eventManager, match, user.getId() == match.getWhite());
            // Result 1 enters the game at once; result 2 remembers the match and queries the game
            // first; any other result sends nothing.
            if (result == 1)
                sendWork.enterGame(match.getId());
            else if (result == 2) {
                GameFragment.this.match = match;
                sendWork.queryGame(match.getId());
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtRound:
                long[] times = eventManager.getRoundTimes();
                if (times != null && times.length != 0) {
                    // Builds one line per round, such as round 1, four spaces, then the start date
                    // and time.
                    StringBuffer buffer = new StringBuffer();
                    for (int n = 0; n < times.length; n++) {
                        buffer.append(String.format(getString(R.string.round_no_), n + 1));
                        buffer.append("    ");
                        buffer.append(DateFormat.format(getString(R.string.date_format_date_time), times[n]));
                        buffer.append('\n');
                    }
                    SimpleDialogBuilder.createInfoDialog(getActivity(), R.string.round_times, buffer.toString());
                }
                break;
            case R.id.btnReady:
                // The tag is set in onEventRefresh whenever the button is enabled; a true tag
                // sends a ready request, false cancels it.
                boolean ready = (boolean) btnReady.getTag();
                if (ready)
                    eventManager.readyGame();
                else
                    eventManager.cancelReadyGame();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the listeners added in init.
        eventManager.removeEventRefreshListener(this);
        friendManager.removeFriendRefreshListener(this);
        super.onDestroy();
    }

    /**
     * Every row shares onItemClickListener, which reads the bound match from the row's tag.
     */
    public class GameHolder extends RecyclerView.ViewHolder {
        View root;
        TextView txtRound;
        TextView txtWhite;
        TextView txtBlack;
        TextView txtResult;

        public GameHolder(View itemView) {
            super(itemView);

            root = itemView;
            root.setOnClickListener(onItemClickListener);

            txtRound = (TextView) itemView.findViewById(R.id.txtRound);
            txtWhite = (TextView) itemView.findViewById(R.id.txtWhite);
            txtBlack = (TextView) itemView.findViewById(R.id.txtBlack);
            txtResult = (TextView) itemView.findViewById(R.id.txtResult);
        }
    }

    class GameAdapter extends RecyclerView.Adapter<GameHolder> {
        /**
         * Filled by eventManager during onEventRefresh; never modified here.
         */
        List<MatchEntry> list = new ArrayList<>();

        @Override
        public GameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.recycler_game, parent, false);
            return new GameHolder(itemView);
        }

        @Override
        public void onBindViewHolder(GameHolder holder, int position) {
            MatchEntry match = list.get(position);
            holder.root.setTag(match);
            // Decides which name is bold and how the result is coloured for the user.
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

            // Only the low four bits are used as the result, as in the bottom sheet, and they
            // index match_states.
            int state = match.getState() & 0xf;
            holder.txtResult.setText(getResources().getStringArray(R.array.match_states)[state]);
            holder.txtResult.setTextColor(getResources().getColor(getResultColor(isWhite, state)));
        }

        /**
         * Colours a result from the user's side: 2 is a win for a white user and a loss for a
         * black one, 3 is the reverse, 4 draw, 5 always lost. For example, a black user with state
         * 2 sees the lost colour; any other value uses the secondary text colour.
         */
        private int getResultColor(boolean isWhite, int state) {
            switch (state) {
                case 2:
                    return isWhite ? R.color.win : R.color.lost;
                case 3:
                    return !isWhite ? R.color.win : R.color.lost;
                case 4:
                    return R.color.draw;
                case 5:
                    return R.color.lost;
                default:
                    return R.color.secondary_text_light;
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
