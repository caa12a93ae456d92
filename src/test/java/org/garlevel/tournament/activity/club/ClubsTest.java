/*
 * Drives the club screens end to end under Robolectric, with a fresh AppHost per test. Each test
 * logs a user in and taps through the app by the text it shows. It then waits with host.await for
 * the result, either on screen or in the stub server's Model. Tests that need a certain membership
 * write it into the Model before logIn, so the app loads it from the stubs. inRow finds the
 * control that belongs to a list row by that row's visible text.
 */
package org.garlevel.tournament.activity.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import org.garlevel.tournament.AppHost;
import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Model;

@RunWith(RobolectricTestRunner.class)
public class ClubsTest {
    /**
     * Built in start and stopped in stop, so each test gets its own host and stubs.
     */
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** The row of the list that shows the name, and its view with that id. */
    private static android.view.View inRow(Activity activity, String name, int id) {
        // Any view showing the name is a candidate. The first one that has an ancestor containing
        // a view with the id wins. If no candidate has one, the name is thrown as an
        // AssertionError.
        for (TextView view : AppHost.texts(activity, name)) {
            android.view.View row = view;
            // Climbs one parent at a time and stops at the first ancestor that holds the id, or at
            // the top, where the parent is no longer a View.
            while (row.getParent() instanceof android.view.View && row.findViewById(id) == null) {
                row = (android.view.View) row.getParent();
            }
            if (row.findViewById(id) != null) {
                return row.findViewById(id);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void searchFindsClubsByNameAndJoiningMakesAnApplicant() throws Exception {
        MainActivity main = host.logIn("13800000005");
        AppHost.click(main, "俱乐部");
        // A user with no club sees the empty text first, which is where the search entry is.
        host.await(() -> AppHost.shows(main, "还没有加入俱乐部"));
        AppHost.click(main, "查找俱乐部");
        ClubSearchActivity search = host.await(() -> host.find(ClubSearchActivity.class));
        AppHost.layout(search);
        SearchView searchView = (SearchView) search.findViewById(R.id.action_search);
        searchView.setIconified(false);
        searchView.setQuery("围棋", true);
        // A query with no match must bring up the no-result text before the matching query is
        // tried.
        host.await(() -> AppHost.shows(search, "没有找到结果"));
        searchView.setQuery("星河", true);
        host.await(() -> AppHost.shows(search, "星河国际象棋俱乐部"));
        inRow(search, "星河国际象棋俱乐部", R.id.button).performClick();
        Model model = host.stubs.game.model();
        // The join shows only in the stub Model: member 5 of club 1 appears. The await waits for
        // the entry to stop being null, then the assert checks its value is 0.
        host.await(() -> model.clubs.get(1).members.get(5) != null);
        assertEquals(0, (int) model.clubs.get(1).members.get(5));
    }

    @Test
    public void theManagerAcceptsAnApplicant() throws Exception {
        Model model = host.stubs.game.model();
        // Seeds member 5 with value 0 before login, so the manager's list of applicants has one
        // entry.
        model.clubs.get(1).members.put(5, 0);
        MainActivity manager = host.logIn("13800000001");
        AppHost.click(manager, "俱乐部");
        host.await(() -> AppHost.shows(manager, "星河国际象棋俱乐部"));
        AppHost.click(manager, "申请");
        ClubMemberAppyActivity apply = host.await(() -> host.find(ClubMemberAppyActivity.class));
        host.await(() -> AppHost.shows(apply, "陈静"));
        inRow(apply, "陈静", R.id.btnYes).performClick();
        // Accepting changes member 5's value in club 1 from 0 to 1.
        host.await(() -> model.clubs.get(1).members.get(5) == 1);
    }

    @Test
    public void theUsersClubShowsWithTheCityFromTheBook() throws Exception {
        // With value 1, user 5 is a member at login, so the club tab shows the club with its city.
        host.stubs.game.model().clubs.get(1).members.put(5, 1);
        MainActivity member = host.logIn("13800000005");
        AppHost.click(member, "俱乐部");
        host.await(() -> AppHost.shows(member, "星河国际象棋俱乐部") && AppHost.shows(member, "北京"));
        AppHost.click(member, "俱乐部信息");
        ClubInfoActivity info = host.await(() -> host.find(ClubInfoActivity.class));
        host.await(() -> AppHost.shows(info, "中国 北京") && AppHost.shows(info, "中关村大街"));
    }

    @Test
    public void aManagerChangesAMembersRole() throws Exception {
        MainActivity main = host.logIn("13800000001");
        AppHost.click(main, "俱乐部");
        host.await(() -> AppHost.shows(main, "星河国际象棋俱乐部"));
        AppHost.click(main, "成员");
        ClubMemberActivity members = host.await(() -> host.find(ClubMemberActivity.class));
        host.await(() -> AppHost.shows(members, "王芳"));
        inRow(members, "王芳", R.id.button).performClick();
        host.pump();
        // The role menu opens as a PopupWindow. The shadow application keeps the most recent one,
        // and the first item of its list is clicked.
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView items = (android.widget.ListView) AppHost.find(popup.getContentView(), android.widget.ListView.class);
        items.performItemClick(items.getChildAt(0), 0, items.getAdapter().getItemId(0));
        Model model = host.stubs.game.model();
        // Member 3's value must reach 2 on the server before the row's state text is checked
        // against the new role label.
        host.await(() -> model.clubs.get(1).members.get(3) == 2);
        host.await(() -> ((TextView) inRow(members, "王芳", R.id.txtState)).getText().toString().equals("管理员"));
    }
}
