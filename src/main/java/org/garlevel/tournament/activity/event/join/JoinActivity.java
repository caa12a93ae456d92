/*
 * Screen for signing up to one tournament, identified by an event id passed in the launching
 * intent. start packs the id, and setView resolves the cached EventEntry. setView then builds a
 * collapsing header showing the event's large image above a two-tab pager holding the introduction
 * and group-selection fragments, which read the same intent extra themselves. setConnectView keeps
 * the header title in step with the connection state.
 */
package org.garlevel.tournament.activity.event.join;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.synodor.library.base.FragmentListPagerAdapter;
import com.synodor.library.util.ContextUtil;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.event.EventEntry;

/**
 * 加入比赛
 */
public class JoinActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView image;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private EventEntry event;

    /**
     * The id goes under the "event" extra, the key read by this activity and by both page
     * fragments.
     */
    public static void start(Activity activity, long event) {
        Intent intent = new Intent(activity, JoinActivity.class);
        intent.putExtra("event", event);
        activity.startActivity(intent);
    }

    @Override
    public void findView() {
        super.findView();
        setContentView(R.layout.activity_join);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        image = (ImageView) findViewById(R.id.image);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingLayout);
    }

    @Override
    public void setView() {
        super.setView();
        // A missing extra falls back to id 0. event is resolved here and is later read by
        // setConnectView for the title.
        event = eventManager.getEvent(getIntent().getLongExtra("event", 0));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(getString(R.string.fragment_introduction), new JoinIntroductionFragment());
        adapter.addFragment(getString(R.string.fragment_join_group), new JoinGroupFragment());
        viewPager.setAdapter(adapter);
        // A limit of 2 keeps both pages alive while swiping, so neither fragment is rebuilt when
        // its tab is left.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin((int) (16 * ContextUtil.dp));
        tabLayout.setupWithViewPager(viewPager);
        // Header image height is two thirds of the screen width, e.g. 1080 px wide gives 720 px.
        image.getLayoutParams().height = ContextUtil.width * 2 / 3;
        ContextUtil.loadImage(image, event.getDisplayImageBigUrl(), R.mipmap.display_event_b);
    }

    @Override
    public void setConnectView() {
        super.setConnectView();
        if (broadcastManager.isConnect()) {
            collapsingToolbarLayout.setTitle(event.getName());
        } else {
            // While offline, the disconnect label is appended to the event name in the collapsing
            // title.
            collapsingToolbarLayout.setTitle(event.getName() + getString(R.string.disconnect));
        }
    }

    @Override
    public void setLollipopView() {
        super.setLollipopView();
        findViewById(R.id.shadow_bottom).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so each menu selection counts as handled here.
        return true;
    }
}
