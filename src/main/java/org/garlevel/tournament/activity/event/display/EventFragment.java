/*
 * Hosts the event screen: a header with the logged-in user's avatar and title, a red dot for
 * pending notifications, and a pager with public and private event tabs. The user entry is fetched
 * once in setView and redrawn whenever the friend manager reports a refresh. The notification
 * manager set up in init drives the red dot in onStart and on each NOTIFY broadcast. Both the
 * manager and the refresh listener are released in onDestroy.
 */
package org.garlevel.tournament.activity.event.display;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synodor.library.base.FragmentListPagerAdapter;
import com.synodor.library.util.ContextUtil;

import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.event.join.NotifyActivity;
import org.garlevel.tournament.activity.friend.FriendInfoActivity;
import org.garlevel.tournament.app.BaseFragment;
import org.garlevel.tournament.event.NotifyManager;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.OnRefreshListener;

public class EventFragment extends BaseFragment implements OnRefreshListener {
    private TextView txtTitle;
    private ImageView icon;
    private ImageView btnNotify;
    private ImageView ic_red;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private FriendEntry user;
    private NotifyManager notifyManager;

    @Override
    public void findView(LayoutInflater inflater, ViewGroup container) {
        super.findView(inflater, container);
        root = inflater.inflate(R.layout.fragment_event, container, false);

        txtTitle = (TextView) root.findViewById(R.id.txtTitle);
        icon = (ImageView) root.findViewById(R.id.icon);
        btnNotify = (ImageView) root.findViewById(R.id.btnNotify);
        ic_red = (ImageView) root.findViewById(R.id.ic_red);
        tabLayout = (TabLayout) root.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) root.findViewById(R.id.viewPager);
    }

    @Override
    public void setView() {
        super.setView();

        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getChildFragmentManager());
        adapter.addFragment(getString(R.string.fragment_event_public), new EventPublicFragment());
        adapter.addFragment(getString(R.string.fragment_event_private), new EventPrivateFragment());
        viewPager.setAdapter(adapter);
        // A limit of 3 is more than the two tabs, so both pages stay alive while switching. The 16
        // dp margin is converted to pixels, e.g. 32 px at density 2.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageMargin((int) (16 * getResources().getDisplayMetrics().density));
        tabLayout.setupWithViewPager(viewPager);

        user = friendManager.getFriend(loginManager.getUID());
        // Unverified users show their id instead of their name, e.g. "ID:42" for id 42.
        txtTitle.setText(user.isVerify() ? user.getName() : "ID:" + user.getId());
    }

    @Override
    public void init() {
        super.init();

        friendManager.addFriendRefreshListener(this);
        // notifyManager is assigned only here but is used in onStart, onReceive and onDestroy, so
        // init must run before any of them.
        notifyManager = NotifyManager.getInstance(getContext());
        notifyManager.init();
    }

    @Override
    public void onStart() {
        super.onStart();
        ic_red.setVisibility(notifyManager.isNotify() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        // The avatar and name are reloaded from the user fetched in setView, which the manager
        // updates in place. The placeholder is shown while it loads or if there is none.
        ContextUtil.loadImage(icon, user.getIcon(), R.mipmap.display_friend);
        txtTitle.setText(user.isVerify() ? user.getName() : "ID:" + user.getId());
    }

    @Override
    public void setListener() {
        super.setListener();

        registerReceiver("NOTIFY");

        icon.setOnClickListener(this);
        txtTitle.setOnClickListener(this);
        btnNotify.setOnClickListener(this);

        // Returning false leaves the long press unconsumed, so releasing it still delivers the
        // normal click and opens the user's info.
        icon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        if ("NOTIFY".equals(intent.getAction())) {
            ic_red.setVisibility(notifyManager.isNotify() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.icon:
            // Avatar and title both open the logged-in user's own info page.
            case R.id.txtTitle:
                FriendInfoActivity.start(getActivity(), loginManager.getUID());
                break;
            case R.id.btnNotify:
                NotifyActivity.start(getActivity());
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The manager is released and the refresh listener removed before the base teardown, so no
        // refresh reaches this fragment afterwards.
        notifyManager.onDestroy();
        friendManager.removeFriendRefreshListener(this);
        super.onDestroy();
    }
}
