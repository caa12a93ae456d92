/*
 * Lists a club's pending join applications and lets the signed-in user accept, reject or withdraw
 * one. The screen is started with a club id, resolves the club and the user in init, requests data
 * and registers with the club and friend managers; each onRefresh reloads the list with the false
 * flag and shows the empty view when no entries remain. Which row buttons are visible depends on
 * the user's role in the club, and the shared button listener checks the role again at click time
 * before sending any request. A LEAVE_CLUB broadcast closes the screen.
 */
package org.garlevel.tournament.activity.club;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class ClubMemberAppyActivity extends BaseActivity implements OnRefreshListener {
    private ClubEntry club;
    private FriendEntry user;

    public static void start(Activity activity, ClubEntry club) {
        Intent intent = new Intent(activity, ClubMemberAppyActivity.class);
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
        // Sets the icon and the two strings shown when there are no applications; visibility is
        // switched only in onRefresh.
        emptyView.setContext(R.drawable.ic_group_add, R.string.apply_join, R.string.empty_apply);
    }

    @Override
    public void setConnectView() {
        super.setConnectView();
        setActionBarTitle(R.string.apply_join);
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
    public void init() {
        super.init();
        // A missing extra falls back to id 0 before the lookup.
        club = clubManager.getClub(getIntent().getIntExtra("club", 0));
        user = friendManager.getFriend(loginManager.getUID());
        sendWork.queryUserClub(user.getId());
        clubManager.initMembers(club.getId());
        clubManager.addClubRefreshListener(this);
        friendManager.addFriendRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        // The false flag selects a different list than the member screen, which passes true for
        // the same club.
        adapter.list = clubManager.getMembers(club.getId(), false);
        // Visibility is decided before the notify: an empty list shows the empty view, any entry
        // hides it.
        emptyView.setVisibility(adapter.list.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MemberEntry member = (MemberEntry) v.getTag();
            FriendEntry friend = member.getFriend();
            FriendInfoActivity.start(ClubMemberAppyActivity.this, friend.getId());
        }
    };

    View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener and carry the same MemberEntry tag, so the branch
            // below is chosen only by the view id.
            MemberEntry member = (MemberEntry) v.getTag();
            FriendEntry friend = member.getFriend();
            // The role is read at click time rather than at bind time, so a role change between
            // bind and click is still respected.
            int role = user.getRole(club.getId());
            // Accepting sets the applicant's role to 1 and is allowed only for roles 2 and 3; any
            // other role gets the error_power toast.
            if (v.getId() == R.id.btnYes) {
                if (role == 2 || role == 3)
                    sendWork.setMemberRole(club, friend, 1);
                else
                    Toast.makeText(ClubMemberAppyActivity.this, R.string.error_power, Toast.LENGTH_SHORT).show();
            } else {
                // This branch handles btnNo; reject and withdraw both call leaveClub. Example: a
                // role 1 user tapping their own row sends leaveClub, while the same user on
                // another applicant's row only sees the toast.
                if (role == 2 || role == 3 || friend.equals(user))
                    sendWork.leaveClub(club, friend);
                else
                    Toast.makeText(ClubMemberAppyActivity.this, R.string.error_power, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Listeners are removed before super.onDestroy, so no refresh reaches the adapter during
        // teardown.
        clubManager.removeClubRefreshListener(this);
        friendManager.removeFriendRefreshListener(this);
        super.onDestroy();
    }

    class MemberAdapter extends RecyclerView.Adapter<MyHolder> {
        List<MemberEntry> list = new ArrayList<>();
        String[] roles = getResources().getStringArray(R.array.roles);

        public int getItemCount() {
            return list.size();
        }

        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ClubMemberAppyActivity.this).inflate(R.layout.recycler_friend_apply, parent, false);
            return new MyHolder(view);
        }

        public void onBindViewHolder(MyHolder holder, int position) {
            MemberEntry member = list.get(position);
            FriendEntry friend = member.getFriend();
            holder.itemView.setTag(member);
            holder.btnYes.setTag(member);
            holder.btnNo.setTag(member);
            ContextUtil.loadImage(holder.imgHead, friend.getIcon(), R.mipmap.display_friend);
            holder.txtName.setText(friend.getName());
            // roles is indexed by the member's role value, so that value must lie within the roles
            // array.
            holder.txtState.setText(roles[member.getRole()]);
            // Users with a role above 1 get both buttons with agree and disagree text; otherwise
            // only the user's own row shows btnNo with a fixed withdraw title, and other rows show
            // no buttons. Every branch sets the visibility of both buttons, so a recycled holder
            // never keeps buttons from its previous member.
            if (user.getRole(club.getId()) > 1) {
                holder.btnYes.setText(R.string.agree);
                holder.btnNo.setText(R.string.disagree);
                holder.btnYes.setVisibility(View.VISIBLE);
                holder.btnNo.setVisibility(View.VISIBLE);
            } else if (member.getFriend().equals(user)) {
                holder.btnNo.setText("撤销申请");
                holder.btnYes.setVisibility(View.GONE);
                holder.btnNo.setVisibility(View.VISIBLE);
            } else {
                holder.btnYes.setVisibility(View.GONE);
                holder.btnNo.setVisibility(View.GONE);
            }
        }
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        private ImageView imgHead;
        private TextView txtName;
        private TextView txtState;
        private Button btnYes;
        private Button btnNo;

        public MyHolder(View itemView) {
            super(itemView);
            imgHead = (ImageView) itemView.findViewById(R.id.imgHead);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtState = (TextView) itemView.findViewById(R.id.txtState);
            btnYes = (Button) itemView.findViewById(R.id.btnYes);
            btnNo = (Button) itemView.findViewById(R.id.btnNo);
            itemView.setOnClickListener(onItemClickListener);
            // One listener serves both buttons; it tells them apart by view id.
            btnYes.setOnClickListener(onButtonClickListener);
            btnNo.setOnClickListener(onButtonClickListener);
        }
    }
}
