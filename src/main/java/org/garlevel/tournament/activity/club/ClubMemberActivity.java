/*
 * Shows the members of one club in a list and lets the signed-in user act on a member through a
 * popup menu. start passes only the club id; init resolves the club and the user, requests the
 * user's club data and the club's members, and registers with the club and friend managers so that
 * each onRefresh reloads the adapter list. Tapping a row opens that member's profile, while the
 * row button builds a menu whose enabled items depend on the user's role in this club and on the
 * row's member. A LEAVE_CLUB broadcast closes the screen.
 */
package org.garlevel.tournament.activity.club;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synodor.library.util.ContextUtil;
import com.synodor.library.view.recycler.EmptyView;
import com.synodor.library.view.recycler.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.friend.FriendInfoActivity;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.club.ClubEntry;
import org.garlevel.tournament.club.MemberEntry;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.OnRefreshListener;

/**
 * Registration with both managers in init is paired with removal in onDestroy, so callbacks stop
 * once the screen is gone.
 */
public class ClubMemberActivity extends BaseActivity implements OnRefreshListener {
    /**
     * club and user are set in init and read by onRefresh, both click listeners and the menu
     * logic; they are null until init has run.
     */
    private ClubEntry club;
    private FriendEntry user;

    public static void start(Activity activity, ClubEntry club) {
        Intent intent = new Intent(activity, ClubMemberActivity.class);
        // Only the id travels in the extra; init reads it back with a default of 0 and resolves it
        // through clubManager.
        intent.putExtra("club", club.getId());
        activity.startActivity(intent);
    }

    private RecyclerView recyclerView;
    private EmptyView emptyView;
    private MemberAdapter adapter;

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
        adapter = new MemberAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setConnectView() {
        super.setConnectView();
        setActionBarTitle(R.string.member);
    }

    @Override
    public void init() {
        super.init();
        club = clubManager.getClub(getIntent().getIntExtra("club", 0));
        user = friendManager.getFriend(loginManager.getUID());
        // Nothing here fills the adapter; the list starts empty and is replaced only when a
        // manager calls onRefresh.
        sendWork.queryUserClub(user.getId());
        clubManager.initMembers(club.getId());
        clubManager.addClubRefreshListener(this);
        friendManager.addFriendRefreshListener(this);
    }

    @Override
    public void setListener() {
        super.setListener();
        registerReceiver("LEAVE_CLUB");
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        if ("LEAVE_CLUB".equals(intent.getAction()))
            onBackPressed();
    }

    @Override
    public void onRefresh() {
        // The adapter's list reference is replaced, not copied into; this screen passes true,
        // whereas the join-application screen passes false for the same club.
        adapter.list = clubManager.getMembers(club.getId(), true);
        adapter.notifyDataSetChanged();
    }

    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the MemberEntry stored in onBindViewHolder, so this cast must stay in
            // step with what the adapter sets.
            MemberEntry member = (MemberEntry) v.getTag();
            FriendEntry friend = member.getFriend();
            FriendInfoActivity.start(ClubMemberActivity.this, friend.getId());
        }
    };

    View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final MemberEntry member = (MemberEntry) v.getTag();
            final FriendEntry friend = member.getFriend();
            PopupMenu popup = new PopupMenu(ClubMemberActivity.this, v, Gravity.START);
            popup.getMenuInflater().inflate(R.menu.menu_member, popup.getMenu());
            // Items are fetched by position 0, 1 and 2, so their order in menu_member must match
            // the ids handled in onMenuItemClick or enabling rules land on the wrong action.
            MenuItem action_role_2 = popup.getMenu().getItem(0);
            MenuItem action_role_1 = popup.getMenu().getItem(1);
            MenuItem action_leave = popup.getMenu().getItem(2);
            // The leave title is one of two fixed strings, chosen by whether the row's friend
            // equals the signed-in user.
            action_leave.setTitle(friend.equals(user) ? "退出俱乐部" : "移出俱乐部");
            // With role 2 the user cannot change roles and may remove only themself or a member
            // whose role is 1; with role 3 the user may set another member to 2 or 1 unless the
            // member already holds it, and remove anyone but themself; any other role may only
            // leave. Example: role 3 acting on a member with role 2 gets role_2 disabled, role_1
            // and leave enabled.
            int role = user.getRole(club.getId());
            switch (role) {
                case 2:
                    action_role_2.setEnabled(false);
                    action_role_1.setEnabled(false);
                    action_leave.setEnabled(friend.equals(user) || member.getRole() == 1);
                    break;
                case 3:
                    action_role_2.setEnabled(!friend.equals(user) && member.getRole() != 2);
                    action_role_1.setEnabled(!friend.equals(user) && member.getRole() != 1);
                    action_leave.setEnabled(!friend.equals(user));
                    break;
                default:
                    action_role_2.setEnabled(false);
                    action_role_1.setEnabled(false);
                    action_leave.setEnabled(friend.equals(user));
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_role_2:
                            sendWork.setMemberRole(club, friend, 2);
                            break;
                        case R.id.action_role_1:
                            sendWork.setMemberRole(club, friend, 1);
                            break;
                        case R.id.action_leave:
                            sendWork.leaveClub(club, friend);
                            break;
                    }
                    // Every item click is reported as handled, including ids not matched above.
                    return true;
                }
            });
            popup.show();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, not only for home.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clubManager.removeClubRefreshListener(this);
        friendManager.removeFriendRefreshListener(this);
    }

    class MemberAdapter extends RecyclerView.Adapter<MyHolder> {
        List<MemberEntry> list = new ArrayList<>();
        /**
         * roles is indexed by member.getRole() in onBindViewHolder, so every role value must be a
         * valid index or binding throws ArrayIndexOutOfBoundsException.
         */
        String[] roles = getResources().getStringArray(R.array.roles);

        public int getItemCount() {
            return list.size();
        }

        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ClubMemberActivity.this).inflate(R.layout.recycler_friend_more, parent, false);
            return new MyHolder(view);
        }

        public void onBindViewHolder(MyHolder holder, int position) {
            MemberEntry member = list.get(position);
            FriendEntry friend = member.getFriend();
            // Both the row and its button carry the member as tag, which is how the shared click
            // listeners know which row was touched.
            holder.itemView.setTag(member);
            holder.button.setTag(member);
            ContextUtil.loadImage(holder.imgHead, friend.getIcon(), R.mipmap.display_friend);
            holder.txtName.setText(friend.getName());
            holder.txtState.setText(roles[member.getRole()]);
        }
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        private ImageView imgHead;
        private TextView txtName;
        private TextView txtState;
        private View button;

        public MyHolder(View itemView) {
            super(itemView);
            imgHead = (ImageView) itemView.findViewById(R.id.imgHead);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtState = (TextView) itemView.findViewById(R.id.txtState);
            button = itemView.findViewById(R.id.button);
            // Listeners are attached once per holder; recycled holders get a fresh tag on each
            // bind instead of new listeners.
            itemView.setOnClickListener(onItemClickListener);
            button.setOnClickListener(onButtonClickListener);
        }
    }
}
