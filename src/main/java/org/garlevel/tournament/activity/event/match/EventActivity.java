/*
 * Shows one event, chosen by the "event" extra, as tabs in a ViewPager, with the current group's
 * name as a clickable toolbar title. The pages are match and rank, plus a game page inserted at
 * position 1 only while the user has joined the selected group. initGroup is the single place that
 * switches groups. It sets the title, tells eventManager the group's state, and adds or removes
 * the game page. It is called once from setView and again from the group popup. An event without
 * groups shows a toast and finishes before any of this runs. A successful LOGIN broadcast asks
 * eventManager to refresh group state.
 */
package org.garlevel.tournament.activity.event.match;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.event.join.JoinActivity;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.event.EventEntry;

public class EventActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView txtTitle;
    private View icArrow;

    private EventEntry event;
    private EventPagerAdapter adapter;

    /**
     * Puts no "group" extra, so setView reads group 0 and keeps the joined-group index.
     */
    public static void start(Activity activity, long gid) {
        Intent intent = new Intent(activity, EventActivity.class);
        intent.putExtra("event", gid);
        activity.startActivity(intent);
    }
    public static void start(Activity activity, long gid, long group) {
        Intent intent = new Intent(activity, EventActivity.class);
        intent.putExtra("event", gid);
        intent.putExtra("group", group);
        activity.startActivity(intent);
    }

    @Override
    public void findView() {
        super.findView();

        setContentView(R.layout.activity_event);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        icArrow = findViewById(R.id.icArrow);
    }

    @Override
    public void setView() {
        super.setView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // A missing "event" extra reads as 0.
        long gid = getIntent().getLongExtra("event", 0);
        event = eventManager.getEvent(gid);
        // initGroup and the popup both index into the group list, so an empty or null list ends
        // the activity here instead.
        if(event.getGroups()==null || event.getGroups().size()==0){
            Toast.makeText(this, R.string.error_empty_groups, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        adapter = new EventPagerAdapter(getBaseContext(), getSupportFragmentManager());
        // The adapter starts with two titles, match then rank; the game page is only added later
        // by initGroup.
        adapter.addFragment(getString(R.string.fragment_match));
        adapter.addFragment(getString(R.string.fragment_rank));

        viewPager.setAdapter(adapter);
        // A limit of 3 keeps all pages alive, since at most three pages (match, game, rank) ever
        // exist.
        viewPager.setOffscreenPageLimit(3);
        // 16 dp converted to pixels: at density 2.0 the margin is 32 px.
        int pageMargin = (int) (16 * getResources().getDisplayMetrics().density);
        viewPager.setPageMargin(pageMargin);

        tabLayout.setupWithViewPager(viewPager);

        int index = eventManager.getJoinGroupIndex(event.getGroups());
        // A requested group number overrides the joined group
        long group = getIntent().getLongExtra("group", 0);
        // 0 means no group was requested; if no group has the requested number, index keeps the
        // joined-group value.
        if(group!=0){
            List<EventEntry.Group> groups = event.getGroups();
            if(groups!=null){
                for(int n=0; n<groups.size(); n++){
                    if(groups.get(n).getNo()==group){
                        index = n;
                        break;
                    }
                }
            }
        }
        initGroup(index);
    }

    @Override
    public void setLollipopView() {
        super.setLollipopView();

        findViewById(R.id.shadow_bottom).setVisibility(View.VISIBLE);
    }

    @Override
    public void setConnectView() {
        super.setConnectView();

        setTitle(txtTitle, title);
    }

    /**
     * Holds the current group's name for setConnectView; initGroup updates it before calling
     * setConnectView.
     */
    String title = "";

    /**
     * @param index 0到groups.size()-1
     */
    private void initGroup(int index) {
        // List.get throws for an index outside 0..size-1, so callers must pass a valid position.
        EventEntry.Group group = event.getGroups().get(index);
        title = group.getName();
        setConnectView();
        eventManager.initState(group.getNo());

        // A count of 3 means the game page is already present at position 1.
        if(eventManager.isJoin(group.getNo())){
            if(adapter.getCount()!=3) {
                adapter.addFragment(1, getString(R.string.fragment_game));
                // The item IDs are shifted before notifyDataSetChanged so the pager creates fresh
                // fragments instead of reusing ones cached under the old IDs.
                adapter.notifyChangeInPosition(1);
                adapter.notifyDataSetChanged();
                // After inserting, the game page is shown; if it was already present, the match
                // page at 0 is shown instead.
                viewPager.setCurrentItem(1, false);
            }
            else{
                viewPager.setCurrentItem(0, false);
            }
        }
        else{
            // Not joined: drop the game page if it is present and show match, otherwise show page
            // 1, which is rank in the two-page layout.
            if(adapter.getCount()==3){
                adapter.removeFragment(1);
                adapter.notifyChangeInPosition(1);
                adapter.notifyDataSetChanged();
                viewPager.setCurrentItem(0, false);
            }
            else{
                viewPager.setCurrentItem(1, false);
            }
        }
    }

    @Override
    public void setListener() {
        super.setListener();

        txtTitle.setOnClickListener(this);
        icArrow.setOnClickListener(this);

        // The LOGIN broadcast is handled in onReceive below.
        registerReceiver("LOGIN");
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);

        if("LOGIN".equals(intent.getAction())){
            // Only a successful login, with result true, triggers the refresh; a missing extra
            // counts as failure.
            boolean result = intent.getBooleanExtra("result", false);
            if(result) {
                eventManager.refreshGroupState();
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.txtTitle:
            case R.id.icArrow:
                // The popup is anchored to the title. Each group's item id and order are both its
                // list index n.
                PopupMenu popup = new PopupMenu(this, txtTitle);
                Menu menu = popup.getMenu();
                List<EventEntry.Group> groups = event.getGroups();
                for (int n=0; n<groups.size(); n++)
                {
                    menu.add(Menu.NONE, n, n, groups.get(n).getName());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The order equals the group's index in the list, so it can be passed
                        // straight to initGroup.
                        int index = item.getOrder();
                        initGroup(index);
                        return true;
                    }
                });
                popup.show();

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_info:
                // Opens JoinActivity for this event's id.
                JoinActivity.start(this, event.getId());
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after the default back handling, and only on this back path.
        sendWork.removeListener();
    }
}
