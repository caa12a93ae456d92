/*
 * Shows a ranking of members of the user's main club, built from a compact byte list. init
 * restores the last list and tag cached in pubKV under keys suffixed with the main club id,
 * displays that list at once and sends the cached tag with a rank query. A CLUB_MEMBER_RANK
 * broadcast carries a new tag and list, which are displayed and then written back to the cache.
 * Each entry pairs a friend id with a number; friends are resolved through friendManager and the
 * list is sorted before display, and friend refreshes only rebind rows.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.util.ArrayUtil;
import com.synodor.library.util.ContextUtil;
import com.synodor.library.view.recycler.EmptyView;
import com.synodor.library.view.recycler.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.friend.FriendInfoActivity;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.club.MemberEntry;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.OnRefreshListener;
import org.garlevel.tournament.util.ComparatorBuilder;

public class ClubMemberRankActivity extends BaseActivity implements OnRefreshListener {
    /**
     * No extra is passed; the screen always works on clubManager.getMainClub().
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ClubMemberRankActivity.class);
        activity.startActivity(intent);
    }

    private RecyclerView recyclerView;
    private EmptyView emptyView;
    private MyAdapter adapter;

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
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        // Registered here and removed in onDestroy, so only friend changes trigger onRefresh.
        friendManager.addFriendRefreshListener(this);
    }

    @Override
    public void setConnectView() {
        super.setConnectView();
        setActionBarTitle("排行榜");
    }

    @Override
    public void init() {
        super.init();
        // The main club id forms the cache keys here and again in onReceive, so cached data always
        // follows the main club current at that moment.
        int cid = clubManager.getMainClub().getId();
        int tag = pubKV.getInt("CLUB_MEMBER_RANK_TAG_" + cid, 0);
        byte[] data = pubKV.getByteArray("CLUB_MEMBER_RANK_LIST_" + cid, ArrayUtil.EMPTY_BYTES);
        // setData writes into the adapter, so the adapter created in setView must already exist
        // when this runs.
        setData(data);
        sendWork.queryClubMemberRank(cid, tag);
    }

    @Override
    public void setListener() {
        super.setListener();
        registerReceiver("CLUB_MEMBER_RANK");
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        if ("CLUB_MEMBER_RANK".equals(intent.getAction())) {
            int tag = intent.getIntExtra("tag", 0);
            byte[] data = intent.getByteArrayExtra("data");
            // The list is shown first, then the tag and the raw bytes are stored, so the next
            // opening starts from this list and sends this tag.
            setData(data);
            int cid = clubManager.getMainClub().getId();
            pubKV.putInt("CLUB_MEMBER_RANK_TAG_" + cid, tag);
            pubKV.putByteArray("CLUB_MEMBER_RANK_LIST_" + cid, data);
        }
    }

    /**
     * Reads through ReadByteBuffer.little: a varint count, then for each entry a friend id and a
     * value stored with setRole. Example: count 2 followed by (7, 120) and (9, 95) yields two
     * members. The list is cleared first, so each call replaces the ranking instead of appending,
     * then it is sorted with memberRankComparator.
     */
    public void setData(byte[] data) {
        adapter.list.clear();
        ReadByteBuffer read = ReadByteBuffer.little(data);
        for (int i = 0, length = read.readVarInt(); i < length; i++) {
            MemberEntry member = new MemberEntry();
            // The friend is resolved by id from friendManager; bind later reads its icon and name.
            member.setFriend(friendManager.getFriend(read.readVarInt()));
            member.setRole(read.readVarInt());
            adapter.list.add(member);
        }
        Collections.sort(adapter.list, ComparatorBuilder.memberRankComparator);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // Only rebinds rows, since each row rereads the friend's icon and name in
        // onBindViewHolder.
        adapter.notifyDataSetChanged();
    }

    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Here the tag is a FriendEntry, matching what onBindViewHolder in this adapter
            // stores.
            FriendEntry friend = (FriendEntry) v.getTag();
            FriendInfoActivity.start(ClubMemberRankActivity.this, friend.getId());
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
        friendManager.removeFriendRefreshListener(this);
        super.onDestroy();
    }

    class MyAdapter extends RecyclerView.Adapter<MyHolder> {
        List<MemberEntry> list = new ArrayList<>();

        public int getItemCount() {
            return list.size();
        }

        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ClubMemberRankActivity.this).inflate(R.layout.recycler_rank, parent, false);
            return new MyHolder(view);
        }

        public void onBindViewHolder(MyHolder holder, int position) {
            MemberEntry member = list.get(position);
            FriendEntry friend = member.getFriend();
            holder.itemView.setTag(friend);
            ContextUtil.loadImage(holder.imgHead, friend.getIcon(), R.mipmap.display_friend);
            // Rank is the position after sorting plus one, so position 0 shows "1".
            holder.txtRank.setText("" + (position + 1));
            holder.txtName.setText(friend.getName());
            // The second number decoded for each entry is shown as the score.
            holder.txtScore.setText("" + member.getRole());
        }
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        ImageView imgHead;
        TextView txtRank;
        TextView txtName;
        TextView txtScore;

        public MyHolder(View itemView) {
            super(itemView);
            // The listener is attached once per holder; the friend tag set on each bind identifies
            // the row.
            itemView.setOnClickListener(onItemClickListener);
            imgHead = (ImageView) itemView.findViewById(R.id.imgHead);
            txtRank = (TextView) itemView.findViewById(R.id.txtRank);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtScore = (TextView) itemView.findViewById(R.id.txtScore);
        }
    }
}
