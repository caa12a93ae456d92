/*
 * Plays, replays and shares chess games through the game screens. A live game of group 1021 is
 * opened from the user's joined event. Touches are sent to the BoardView at squares computed from
 * its private size and style, and the board's private position is read back. The stub server plays
 * the opponent's moves, and the test checks the stub Model's moves and results, the local database
 * and the PGN file handed to another app. animate stops the game's clock loop before idling the
 * looper, since idling with that loop running never finishes.
 */
package org.garlevel.tournament.activity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synodor.chess.board.BoardDrawUtil;
import com.synodor.chess.board.BoardStyle;
import com.synodor.chess.board.BoardView;
import com.synodor.chess.logic.Piece;
import com.synodor.chess.logic.Position;

import org.garlevel.tournament.AppHost;
import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.event.match.EventActivity;
import org.garlevel.tournament.activity.main.MainActivity;
import org.garlevel.tournament.data.DBHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import stubs.Model;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    private static Object field(Object owner, String name) throws Exception {
        // Always looks up the field on BoardView, so the owner must be a BoardView.
        Field field = BoardView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Taps the square ("e2") on the board, seen from white's side. */
    private static void tap(BoardView board, String square) throws Exception {
        int size = (int) field(board, "size");
        BoardStyle style = (BoardStyle) field(board, "style");
        float frame = BoardDrawUtil.calFrame(size, style);
        float space = BoardDrawUtil.calSpace(size, style);
        // Squares map from white's side. For "e2": file index 4 gives x = frame + 4.5 × space, and
        // rank index 1 gives y = frame + (6 + 0.5) × space, the row second from the bottom.
        float x = frame + (square.charAt(0) - 'a' + 0.5f) * space;
        float y = frame + (7 - (square.charAt(1) - '1') + 0.5f) * space;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make one tap.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int piece(BoardView board, String square) throws Exception {
        // getPiece takes zero-based file and rank, so "e4" reads (4, 3).
        return ((Position) field(board, "position")).getPiece(square.charAt(0) - 'a', square.charAt(1) - '1');
    }

    /** Starts the live game of 李明 (white) and 王芳 and opens it from the player's games. */
    private Model.Match openLiveGame() throws Exception {
        Model.Group group = host.stubs.game.model().group(1021);
        // Sets the round state and the first live match's state to 1 before login, so the user's
        // event shows the game as in progress.
        group.roundState = 1;
        Model.Match match = group.liveMatches().get(0);
        match.state = 1;
        MainActivity main = host.logIn("13800000002");
        AppHost.click(main, "我的比赛");
        AppHost.pullDown(main);
        host.await(() -> AppHost.shows(main, "俱乐部月赛"));
        AppHost.click(main, "俱乐部月赛");
        EventActivity event = host.await(() -> host.find(EventActivity.class));
        // The in-progress text in the user's own games is what opens GameActivity.
        host.await(() -> AppHost.shows(event, "我的对局") && AppHost.shows(event, "对局中"));
        AppHost.click(event, "对局中");
        return match;
    }

    @Test
    public void aLiveGameIsPlayedAndResignedThenReplayedAndShared() throws Exception {
        Model model = host.stubs.game.model();
        Model.Match match = openLiveGame();
        EventActivity event = host.find(EventActivity.class);
        GameActivity game = host.await(() -> host.find(GameActivity.class));
        AppHost.layout(game);
        BoardView board = (BoardView) game.findViewById(R.id.boardView);
        // The white queen on d1 cannot reach d5, so the board must still show it on d1.
        tap(board, "d1");
        tap(board, "d5");
        host.pump();
        assertEquals(Piece.WQUEEN, piece(board, "d1"));
        tap(board, "e2");
        tap(board, "e4");
        // A legal first move is sent to the stub server, which then holds one move.
        host.await(() -> model.games.get(match.id).moves.size() == 1);
        assertEquals(Piece.WPAWN, piece(board, "e4"));

        // The top clock's text is taken before black moves, so a change after the reply shows that
        // clock moved.
        String blackClock = ((TextView) game.findViewById(R.id.topTime)).getText().toString();
        // The stub plays e7e5 as user 3, which the board must show as a black pawn on e5.
        host.stubs.game.play(match.id, 3, "e7e5");
        host.await(() -> piece(board, "e5") == Piece.BPAWN);
        host.await(() -> !blackClock.equals(((TextView) game.findViewById(R.id.topTime)).getText().toString()));

        game.findViewById(R.id.btnMenu).performClick();
        host.pump();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) AppHost.find(popup.getContentView(), ListView.class);
        // The first item of the game menu, once confirmed, ends the game with result 2 on the
        // server and shows a dialog with the resign text.
        items.performItemClick(items.getChildAt(0), 0, items.getAdapter().getItemId(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> model.games.get(match.id).result == 2);
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "白方认输").size() > 0);
        // The local database stores the game with both moves.
        assertEquals(2, DBHelper.getInstance(game).queryGame(match.id).getMoves().length);

        game.finish();
        host.pump();
        host.await(() -> AppHost.shows(event, "黑胜"));
        AppHost.click(event, "黑胜");
        ReadActivity read = host.await(() -> host.find(ReadActivity.class));
        // The replay opens at the start and lists both moves and the 0-1 result.
        host.await(() -> AppHost.shows(read, "e4") && AppHost.shows(read, "e5") && AppHost.shows(read, "0-1"));
        BoardView replay = (BoardView) read.findViewById(R.id.boardView);
        assertEquals(Piece.WPAWN, piece(replay, "e2"));
        // Redo steps forward one move and undo steps back to the start.
        read.findViewById(R.id.btnRedo).performClick();
        host.pump();
        assertEquals(Piece.WPAWN, piece(replay, "e4"));
        read.findViewById(R.id.btnUndo).performClick();
        host.pump();
        assertEquals(Piece.WPAWN, piece(replay, "e2"));
        boolean host0 = replay.getStyle().isHost();
        read.findViewById(R.id.btnHost).performClick();
        // Switching the side takes a short animation, so the looper idles 400 ms before the style
        // is compared.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertNotEquals(host0, replay.getStyle().isHost());

        String text = new String(java.nio.file.Files.readAllBytes(share(read).toPath()), "UTF-8");
        // The shared PGN must contain the moves, the result tag, the White player tag and the time
        // control 900+10.
        assertTrue(text, text.contains("1. e4 e5") && text.contains("[Result \"0-1\"]") && text.contains("[White \"李明\"]")
                && text.contains("[TimeControl \"900+10\"]"));
    }

    /** Shares the game shown and returns the file handed to the other app. */
    private File share(ReadActivity read) throws Exception {
        // Cleared so that only the share's chooser intent can match.
        host.otherApps.clear();
        shadowOf(read).clickMenuItem(R.id.action_share);
        host.pump();
        File pgn = host.await(() -> {
            // The chooser wraps the send intent in EXTRA_INTENT, and the send intent's
            // EXTRA_STREAM is a file Uri whose path is returned.
            for (android.content.Intent intent : host.otherApps) {
                android.content.Intent send = intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
                if (send != null && send.getParcelableExtra(android.content.Intent.EXTRA_STREAM) != null) {
                    return new File(((android.net.Uri) send.getParcelableExtra(android.content.Intent.EXTRA_STREAM)).getPath());
                }
            }
            return null;
        });
        return pgn;
    }

    @Test
    public void aFinishedPairingPlayedElsewhereIsFetchedWithItsMoves() throws Exception {
        MainActivity main = host.logIn("13800000002");
        host.await(() -> AppHost.shows(main, "俱乐部月赛"));
        AppHost.click(main, "俱乐部月赛");
        EventActivity event = host.await(() -> host.find(EventActivity.class));
        AppHost.click(event, "对阵");
        host.await(() -> AppHost.shows(event, "第1轮"));
        AppHost.click(event, "第1轮");
        host.await(() -> AppHost.shows(event, "白胜"));
        AppHost.click(event, "白胜");
        ReadActivity read = host.await(() -> host.find(ReadActivity.class));
        // The finished game is fetched from the server with its moves, here ending in Qxf7# and
        // 1-0.
        host.await(() -> AppHost.shows(read, "Qxf7#") && AppHost.shows(read, "1-0"));

        // The file name holds event, round and players only, so an earlier game of the same
        // pairing lies under it; sharing sends this game.
        java.nio.file.Files.write(share(read).toPath(), "1. d4 d5 *".getBytes("UTF-8"));
        String text = new String(java.nio.file.Files.readAllBytes(share(read).toPath()), "UTF-8");
        assertTrue(text, text.contains("Qxf7#"));
    }

    /**
     * Lets the board's animations run for a while. The game's clock loop is stopped first: it
     * re-posts at once on whole seconds, which a test clock, still while tasks run, never leaves.
     */
    private void animate() throws Exception {
        java.lang.reflect.Method stop = org.garlevel.tournament.game.GameManager.class.getDeclaredMethod("stopTimeHandler");
        stop.setAccessible(true);
        stop.invoke(org.garlevel.tournament.game.GameManager.getInstance(RuntimeEnvironment.getApplication()));
        // With the clock loop stopped, idling 500 ms lets the board's animations end, and the pump
        // runs what they posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        host.pump();
    }

    @Test
    public void aPromotionIsChosenOrCancelledBesideTheChoices() throws Exception {
        Model model = host.stubs.game.model();
        Model.Match match = openLiveGame();
        GameActivity game = host.await(() -> host.find(GameActivity.class));
        AppHost.layout(game);
        BoardView board = (BoardView) game.findViewById(R.id.boardView);
        // Even plies are played as user 2 and odd ones as user 3. After e4 d5 exd5 c6 dxc6 Nf6
        // cxb7 Nbd7, white has a pawn on b7 that can take on a8.
        String[] moves = {"e2e4", "d7d5", "e4d5", "c7c6", "d5c6", "g8f6", "c6b7", "b8d7"};
        for (int i = 0; i < moves.length; i++) {
            host.stubs.game.play(match.id, i % 2 == 0 ? 2 : 3, moves[i]);
        }
        host.await(() -> piece(board, "d7") == Piece.BKNIGHT);
        tap(board, "b7");
        tap(board, "a8");
        // A click on the board's layout outside the choices cancels the promotion: the pawn stays
        // on b7 and the server still has 8 moves.
        board.findViewById(R.id.layout).performClick();
        animate();
        assertEquals(Piece.WPAWN, piece(board, "b7"));
        assertEquals(8, model.games.get(match.id).moves.size());

        tap(board, "b7");
        tap(board, "a8");
        // menu0, the first choice, promotes to a queen on a8 and sends the ninth move.
        board.findViewById(R.id.menu0).performClick();
        animate();
        host.await(() -> model.games.get(match.id).moves.size() == 9);
        assertEquals(Piece.WQUEEN, piece(board, "a8"));
    }

    @Test
    public void beingLoggedInElsewhereDuringAGameStopsItsClock() throws Exception {
        openLiveGame();
        host.await(() -> host.find(GameActivity.class));
        host.stubs.game.pushOtherLogin(2);
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退出登录").isEmpty());
        // The service has stopped; the clock of the game it cleared ticks no more.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
