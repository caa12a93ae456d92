/*
 * Lists the groups of the tournament named by the activity's event extra and lets the user join
 * one. setView builds the group list together with a parallel list of round timetables, one per
 * group at the same index. The adapter renders each group's rules, entry limits, rounds and a join
 * button. Pressing join checks the user against the group's limits, then offers a two-choice
 * bottom sheet that sends a join request with channel 10 or 0. A later CHARGE broadcast hands its
 * data string to Ping++ to open payment, and event refreshes only redraw the rows.
 */
package org.garlevel.tournament.activity.event.join;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synodor.library.base.L;
import com.synodor.library.dialog.SimpleDialogBuilder;
import com.synodor.library.view.recycler.SimpleDividerItemDecoration;
import com.pingplusplus.android.Pingpp;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseFragment;
import org.garlevel.tournament.data.NetTextHelper;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.event.EventUtil;
import org.garlevel.tournament.event.OnEventRefreshListener;
import org.garlevel.tournament.event.RoundTable;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.SimpleClubEntry;
import org.garlevel.tournament.game.GameUtil;
import org.garlevel.tournament.util.FormatUtil;

/**
 * 选择分组
 */
public class JoinGroupFragment extends BaseFragment implements OnEventRefreshListener {
    private RecyclerView recyclerView;
    private GroupAdapter adapter;

    private FriendEntry user;
    private EventEntry event;
    /**
     * Club names used to turn the club ids in group limits into readable text.
     */
    private List<SimpleClubEntry> clubs;
    /**
     * Same order and size as the groups: entry n holds the rounds of group n and is looked up by
     * adapter position.
     */
    private List<RoundTable> rounds;

    @Override
    public void findView(LayoutInflater inflater, ViewGroup container) {
        root = inflater.inflate(R.layout.content_recycler, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
    }

    @Override
    public void setView() {
        super.setView();
        // user is read here for the limit check in the join click listener.
        user = friendManager.getFriend(loginManager.getUID());
        clubs = NetTextHelper.getInstance(getContext()).queryClubs();
        event = eventManager.getEvent(getActivity().getIntent().getLongExtra("event", 0));
        List<EventEntry.Group> groups = event.getGroups();
        rounds = new ArrayList<>();
        for (EventEntry.Group group : groups) {
            rounds.add(eventManager.showRoundTable(group.getNo()));
        }
        adapter = new GroupAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext(), R.drawable.divider));
        adapter.list = groups;
        recyclerView.setAdapter(adapter);
        // Registered only after the adapter exists, because onEventRefresh calls it.
        eventManager.addEventRefreshListener(this);
    }

    @Override
    public void setListener() {
        super.setListener();
        registerReceiver("CHARGE");
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        if ("CHARGE".equals(intent.getAction())) {
            String data = intent.getStringExtra("data");
            L.e(this, data);
            // The charge string from the broadcast is passed unchanged to Ping++, which opens
            // payment on the host activity.
            Pingpp.createPayment(getActivity(), data);
        }
    }

    @Override
    public void onEventRefresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        eventManager.removeEventRefreshListener(this);
        super.onDestroy();
    }

    View.OnClickListener OnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the adapter position, set on the join button only when it was enabled.
            int position = (int) v.getTag();
            final EventEntry.Group group = event.getGroups().get(position);
            // 0 means the user meets every limit; any other value is a string resource id shown as
            // the toast text.
            int result = EventUtil.isJoinLimitEnable(group, user);
            if (result != 0) {
                Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
            } else {
                SimpleDialogBuilder.createBottomSheets(getActivity(), getResources().getColor(R.color.colorPrimary), R.string.pay_channel_10, R.string.pay_channel_0, -1,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The two buttons map to payment channels for the chosen group:
                                // button0 sends channel 10 and button1 sends channel 0.
                                switch (v.getId()) {
                                    case R.id.button0:
                                        sendWork.joinGroup(group.getNo(), 10);
                                        break;
                                    case R.id.button1:
                                        sendWork.joinGroup(group.getNo(), 0);
                                        break;
                                }
                            }
                        });
            }
        }
    };

    public class GroupHolder extends RecyclerView.ViewHolder {
        Button btnJoin;
        TextView txtName, txtTime, txtLimit, txtRound;

        public GroupHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtTime = (TextView) itemView.findViewById(R.id.txtTime);
            txtLimit = (TextView) itemView.findViewById(R.id.txtLimit);
            txtRound = (TextView) itemView.findViewById(R.id.txtRound);
            btnJoin = (Button) itemView.findViewById(R.id.btnJoin);
        }
    }

    class GroupAdapter extends RecyclerView.Adapter<GroupHolder> {
        List<EventEntry.Group> list = new ArrayList<>();

        @Override
        public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.recycler_group_join, parent, false);
            return new GroupHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final GroupHolder holder, int position) {
            EventEntry.Group group = list.get(position);
            // 比赛组名
            holder.txtName.setText(group.getName());
            // 比赛规则
            holder.txtTime.setText("比赛类型 " + getResources().getStringArray(R.array.variant_types)[GameUtil.getVariantId(group.getVariant())] + "\n" +
                    "编排办法 " + (getResources().getStringArray(R.array.pairing_types)[group.getPairing()]) + "\n" +
                    String.format(getString(R.string.time_rule) + " %d+%d", group.getTime(), group.getAdd()) + "    " +
                    getString(R.string.join_price) + " " + FormatUtil.getPrice(group.getPrice()));
            // 参与限制
            String sex = FormatUtil.getSex(group.getSex(), null);
            String bron = FormatUtil.getBron(group.getMinBron(), group.getMaxBron(), null);
            String level = FormatUtil.getLevel(group.getMinLevel(), group.getMaxLevel(), null);
            String score = FormatUtil.getScore(group.getMinScore(), group.getMaxScore(), null);
            String club = getClubs(group.getClubs());
            // A FormatUtil part that comes back null is skipped. The text starts with a space, and
            // each present part is followed by one. With only a sex limit and clubs 3 and 5, it
            // reads " <sex> <name3> <name5> ", where the last space comes from getClubs.
            StringBuffer limit = new StringBuffer();
            limit.append(' ');
            if (sex != null) {
                limit.append(sex);
                limit.append(' ');
            }
            if (bron != null) {
                limit.append(bron);
                limit.append(' ');
            }
            if (level != null) {
                limit.append(level);
                limit.append(' ');
            }
            if (score != null) {
                limit.append(score);
                limit.append(' ');
            }
            if (club != null) {
                limit.append(club);
            }
            holder.txtLimit.setText(getString(R.string.join_limit) + ": " + getString(R.string.verify) + limit.toString());
            // 比赛轮次
            StringBuffer sbuff = new StringBuffer();
            // A null times array leaves the round text empty. Otherwise each round gets one line
            // with its 1-based number, four spaces and its date-time, so three times give lines
            // numbered 1 to 3.
            long[] times = rounds.get(position).getTimes();
            if (times != null) {
                for (int n = 0; n < times.length; n++) {
                    if (n != 0) {
                        sbuff.append('\n');
                    }
                    sbuff.append(String.format(getString(R.string.round_no_), n + 1));
                    sbuff.append("    ");
                    sbuff.append(DateFormat.format(getString(R.string.date_format_date_time), times[n]));
                }
                holder.txtRound.setText(sbuff.toString());
            } else {
                holder.txtRound.setText(null);
            }
            // An already joined group shows a disabled joined label. Otherwise joining stays open
            // only until the event's start time; after that the button is disabled without a tag
            // or listener being set.
            if (eventManager.isJoin(group.getNo())) {
                holder.btnJoin.setText(R.string.join_has);
                holder.btnJoin.setEnabled(false);
            } else {
                holder.btnJoin.setText(R.string.join);
                if (System.currentTimeMillis() > event.getStartTime()) {
                    holder.btnJoin.setEnabled(false);
                } else {
                    holder.btnJoin.setEnabled(true);
                    holder.btnJoin.setTag(position);
                    holder.btnJoin.setOnClickListener(OnItemClickListener);
                }
            }
        }

        /**
         * Returns null for a null or empty id array, so the club limit is left out; otherwise each
         * club name is followed by a space.
         */
        private String getClubs(int[] clubArray) {
            if (clubArray != null && clubArray.length != 0) {
                StringBuffer buffer = new StringBuffer();
                for (int id : clubArray) {
                    buffer.append(getClubName(id));
                    buffer.append(' ');
                }
                return buffer.toString();
            }
            return null;
        }

        private String getClubName(int id) {
            for (SimpleClubEntry club : clubs) {
                if (club.getId() == id) {
                    return club.getName();
                }
            }
            // An id missing from the club list falls back to the club label followed by the
            // number, e.g. id 42 gives that label then 42.
            return getString(R.string.club) + id;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
