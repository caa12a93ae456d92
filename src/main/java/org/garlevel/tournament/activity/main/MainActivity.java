package org.garlevel.tournament.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.synodor.library.base.FragmentListPagerAdapter;

import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.club.ClubFragment;
import org.garlevel.tournament.activity.event.display.EventFragment;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.data.BookDBHelper;
import org.garlevel.tournament.data.NetTextHelper;

/**
 * The screen after login: the events and clubs tabs. Logging out ("EXIT") returns to the login
 * screen; being logged in elsewhere ("EXIT_APP") closes the app, and logging in again ("LOGIN")
 * starts the screens afresh.
 */
public class MainActivity extends BaseActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;

    public static void start(Activity from) {
        from.startActivity(new Intent(from, MainActivity.class));
    }

    @Override
    public void findView() {
        super.findView();
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.mainPager);
        tabLayout = (TabLayout) findViewById(R.id.mainTabs);
    }

    @Override
    public void setView() {
        super.setView();
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(getString(R.string.tab_event), new EventFragment());
        adapter.addFragment(getString(R.string.tab_club), new ClubFragment());
        // Both pages stay created: the clubs tab sets the main club that other screens read.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void init() {
        super.init();
        registerReceiver("EXIT");
        registerReceiver("EXIT_APP");
        registerReceiver("LOGIN");
        eventManager.initPrivateList();
        // The cache may lack the user's joins (a new device): ask for the newest, as a pull does.
        eventManager.queryEventPrivateList(true);
        NetTextHelper.getInstance(this).loadClubs();
        BookDBHelper.getInstance(this).install();
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        // A login refused after being logged in elsewhere (the stored code no longer holds) goes
        // back to the login screen, as logging out does.
        if ("EXIT".equals(intent.getAction())
                || "LOGIN".equals(intent.getAction()) && !intent.getBooleanExtra("result", false)) {
            sendWork.stopService();
            LoginActivity.start(this);
            finish();
        } else if ("EXIT_APP".equals(intent.getAction())) {
            finish();
        } else if ("LOGIN".equals(intent.getAction()) && !eventManager.hasEventRefreshListener()) {
            // Logged in again after the stopped service cleared the screens' registrations: they
            // start afresh. A reconnect, which keeps them, leaves the screens as they are.
            start(this);
            finish();
        }
    }
}
