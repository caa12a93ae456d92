/*
 * Exercises the event screens: the public list, the event's rounds, pairings and ranking, joining
 * groups with a payment sheet, the ready button, paging of joined events and the round
 * notification. Each test builds its own AppHost and logs a user in. Some tests first add events,
 * groups and joins to the stub Model so the app fetches them at login. Checks are made by awaiting
 * visible text, toasts and the Model's joins and matches. The helpers join, lists and rank find
 * views inside list rows by their text or id.
 */
package org.garlevel.tournament.activity.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.garlevel.tournament.AppHost;
import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.event.join.JoinActivity;
import org.garlevel.tournament.activity.event.join.NotifyActivity;
import org.garlevel.tournament.activity.event.match.PlayerEventActivity;
import org.garlevel.tournament.activity.event.match.EventActivity;
import org.garlevel.tournament.activity.main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Model;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Created before each test and stopped after it, so each test gets its own stubs.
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

    @Test
    public void publicListOpensAnEventWithItsRoundsAndPairings() throws Exception {
        MainActivity main = host.logIn("13800000002");
        // Both events must be in the public list before one is opened.
        host.await(() -> AppHost.shows(main, "冬季公开赛") && AppHost.shows(main, "俱乐部月赛"));
        AppHost.click(main, "俱乐部月赛");
        EventActivity event = host.await(() -> host.find(EventActivity.class));
        AppHost.click(event, "对阵");
        host.await(() -> AppHost.shows(event, "第1轮") && AppHost.shows(event, "第2轮"));
        AppHost.click(event, "第1轮");
        // Round 1's pairings show a player's name and a result text, and a second pairing's draw
        // text is checked once they have loaded.
        host.await(() -> AppHost.shows(event, "张老师") && AppHost.shows(event, "白胜"));
        assertTrue(AppHost.shows(event, "和棋"));
    }

    /** Taps the group's join button and picks a payment channel in the sheet. */
    private void join(JoinActivity join, String group, int channel) throws Exception {
        // Only a label with id txtName counts, since the group's text can show elsewhere too. Its
        // direct parent is taken as the row that holds btnJoin. Every matching row gets the click.
        for (TextView name : AppHost.texts(join, group)) {
            if (name.getId() == R.id.txtName) {
                ((android.view.View) name.getParent()).findViewById(R.id.btnJoin).performClick();
            }
        }
        // The payment sheet is the newest dialog. The await holds until one exists, then the given
        // channel button is clicked.
        Dialog sheet = host.await(() -> ShadowDialog.getLatestDialog());
        sheet.findViewById(channel).performClick();
        // Lets the chosen channel's outcome, a toast or a join, reach the screen.
        host.pump();
    }

    @Test
    public void aFreeGroupIsJoinedAndAPaidOneStaysUnpaid() throws Exception {
        MainActivity main = host.logIn("13800000003");
        host.await(() -> AppHost.shows(main, "冬季公开赛"));
        AppHost.click(main, "冬季公开赛");
        JoinActivity join = host.await(() -> host.find(JoinActivity.class));
        host.await(() -> AppHost.shows(join, "面向所有棋手"));
        AppHost.click(join, "报名");
        host.await(() -> AppHost.shows(join, "少儿组"));

        // Channel button0 on this group ends in the unpaid toast.
        join(join, "少儿组", R.id.button0);
        host.await(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        Model model = host.stubs.game.model();
        // No join may exist for user 3 in group 1012 after the unpaid attempt.
        for (Model.Join j : model.joins) {
            assertFalse(j.uid == 3 && j.group.no == 1012);
        }

        // The other group with channel button1 ends in the success toast and a join for user 3 in
        // group 1011.
        join(join, "公开组", R.id.button1);
        host.await(() -> join.getString(R.string.join_success).equals(ShadowToast.getTextOfLatestToast()));
        // Closing the join screen and pumping returns to the main screen, whose joined list must
        // now show the event.
        join.finish();
        host.pump();
        AppHost.click(main, "我的比赛");
        host.await(() -> AppHost.shows(main, "冬季公开赛"));
        assertTrue(model.joins.stream().anyMatch(j -> j.uid == 3 && j.group.no == 1011));
    }

    @Test
    public void readyReachesTheServerAndTheRankingTiesShareARank() throws Exception {
        MainActivity main = host.logIn("13800000002");
        // The joins come from the server at start, with no pull.
        AppHost.click(main, "我的比赛");
        host.await(() -> AppHost.shows(main, "俱乐部月赛"));
        AppHost.click(main, "俱乐部月赛");
        EventActivity event = host.await(() -> host.find(EventActivity.class));
        host.await(() -> AppHost.shows(event, "我的对局") && AppHost.shows(event, "请准备"));
        event.findViewById(R.id.btnReady).performClick();
        host.await(() -> AppHost.shows(event, "白方已准备") && AppHost.shows(event, "已准备"));
        // The ready tap must reach the server: the first live match of group 1021 holds state 0x10
        // afterwards.
        Model.Match match = host.stubs.game.model().group(1021).liveMatches().get(0);
        assertEquals(0x10, match.state);

        AppHost.click(event, "排名");
        // Ties share a rank and the next rank skips ahead. One player is 1, two tied players are
        // both 2, and the next is 4, not 3.
        host.await(() -> "1".equals(rank(event, "张老师")) && "2".equals(rank(event, "王芳"))
                && "2".equals(rank(event, "赵强")) && "4".equals(rank(event, "李明")));

        AppHost.click(event, "张老师");
        PlayerEventActivity player = host.await(() -> host.find(PlayerEventActivity.class));
        // Tapping a name in the ranking opens that player's games in the event, here with round 1
        // and its result.
        host.await(() -> AppHost.shows(player, "张老师") && AppHost.shows(player, "第1轮") && AppHost.shows(player, "白胜"));
    }

    @Test
    public void noReadyIsOfferedBeforeTheRoundIsPaired() throws Exception {
        Model model = host.stubs.game.model();
        // The Model keeps times in seconds, so the wall clock is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        Model.Event spring = new Model.Event(model.newId(), 0, "春季赛", "尚未编排的比赛。");
        // The event started 600 s ago and ends in a day. Its only round starts 600 s from now,
        // with user 5 in the group and a join on record, but no pairing exists yet.
        spring.start = now - 600;
        spring.end = now + 86400;
        Model.Group group = new Model.Group(model.newId(), spring, "公开组");
        group.roundIds.add(model.newId());
        group.roundStarts.add(now + 600);
        group.players.add(5);
        spring.groups.add(group);
        model.events.put(spring.id, spring);
        model.joins.add(new Model.Join(model.newId(), 5, group));

        MainActivity main = host.logIn("13800000005");
        AppHost.click(main, "我的比赛");
        host.await(() -> AppHost.shows(main, "春季赛"));
        AppHost.click(main, "春季赛");
        EventActivity event = host.await(() -> host.find(EventActivity.class));
        host.await(() -> AppHost.shows(event, "我的对局") && AppHost.shows(event, "第1轮"));
        android.view.View ready = event.findViewById(R.id.btnReady);
        // Before pairing, the ready button may show or be enabled, but not both.
        assertFalse(ready.isShown() && ready.isEnabled());
    }

    @Test
    public void olderJoinedEventsLoadWhenTheListIsPulledUpAtItsEnd() throws Exception {
        Model model = host.stubs.game.model();
        // Every event starts five days from now, so all twelve share one start time.
        long start = System.currentTimeMillis() / 1000 + 5 * 86400;
        // Twelve joined events for user 5, two more than the first page holds.
        for (int n = 1; n <= 12; n++) {
            Model.Event event = new Model.Event(model.newId(), 0, "周赛" + n, "每周的比赛。");
            event.start = start;
            event.end = start + 86400;
            Model.Group group = new Model.Group(model.newId(), event, "公开组");
            event.groups.add(group);
            model.events.put(event.id, event);
            model.joins.add(new Model.Join(model.newId(), 5, group));
        }
        MainActivity main = host.logIn("13800000005");
        AppHost.click(main, "我的比赛");
        AppHost.pullDown(main);
        // Searches the whole view tree for the list whose adapter holds exactly 10 items while the
        // last created event is shown. The await holds until that first page has loaded.
        android.support.v7.widget.RecyclerView list = host.await(() -> {
            for (android.support.v7.widget.RecyclerView r : lists(main.getWindow().getDecorView())) {
                if (r.getAdapter() != null && r.getAdapter().getItemCount() == 10 && AppHost.shows(main, "周赛12")) {
                    return r;
                }
            }
            return null;
        });
        // Position 9 is the tenth and last loaded item, so the list sits at its end before being
        // pulled up.
        list.scrollToPosition(9);
        AppHost.pullUp(main);
        // Pulling up at the end loads the remaining two events, giving 12 items.
        host.await(() -> list.getAdapter().getItemCount() == 12);
    }

    /**
     * Depth-first search that includes the view itself and keeps parents before their children. A
     * view that is not a ViewGroup ends its branch.
     */
    private static java.util.List<android.support.v7.widget.RecyclerView> lists(android.view.View view) {
        java.util.List<android.support.v7.widget.RecyclerView> found = new java.util.ArrayList<>();
        if (view instanceof android.support.v7.widget.RecyclerView) {
            found.add((android.support.v7.widget.RecyclerView) view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                found.addAll(lists(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void aStartedRoundOfAJoinedEventBringsTheBadgeAndItsNotification() throws Exception {
        MainActivity main = host.logIn("13800000002");
        AppHost.click(main, "我的比赛");
        host.await(() -> AppHost.shows(main, "俱乐部月赛"));
        // A started round of a joined event turns the badge ic_red visible on the main screen.
        host.await(() -> main.findViewById(R.id.ic_red).getVisibility() == android.view.View.VISIBLE);
        main.findViewById(R.id.btnNotify).performClick();
        NotifyActivity notify = host.await(() -> host.find(NotifyActivity.class));
        host.await(() -> AppHost.shows(notify, "俱乐部月赛") && AppHost.shows(notify, "第1轮"));
    }

    /** The rank shown in the ranking's row of the player, or null while there is none. */
    private static String rank(android.app.Activity activity, String name) {
        // Only the label with id txtName counts. Its parent row supplies the txtRank text. The
        // null result while no row exists keeps the caller's await condition false.
        for (TextView view : AppHost.texts(activity, name)) {
            if (view.getId() == R.id.txtName) {
                android.view.View row = (android.view.View) view.getParent();
                return ((TextView) row.findViewById(R.id.txtRank)).getText().toString();
            }
        }
        return null;
    }
}
