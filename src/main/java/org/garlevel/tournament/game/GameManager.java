/*
 * Keeps the single active online chess game in step with the server and with whichever screen is
 * showing it. Network callbacks (receiveMove, receiveResaveGame, receiveMessage,
 * receiveGameResult) update the local Game, correct its clocks and forward changes to the attached
 * GameGui. Outgoing actions go through SendWork. A self-reposting Handler ticks the clocks and
 * reports timeouts. loadGame must run before setGui or any send method, since they all read entry
 * and game. onDestroy clears that state.
 */
package org.garlevel.tournament.game;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.synodor.chess.logic.Game;
import com.synodor.chess.logic.GameResult;
import com.synodor.chess.logic.GameState;
import com.synodor.chess.logic.Move;
import com.synodor.chess.logic.Position;
import com.synodor.chess.logic.Rule;
import com.synodor.chess.logic.RuleBuilder;
import com.synodor.library.base.L;

import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.game.GameActivity;
import org.garlevel.tournament.data.DBHelper;
import org.garlevel.tournament.tcp.SendWork;

public class GameManager
{
    private Context context;
    private SendWork sendWork;
    private int host; // 0:white 1:black, other values: not playing
    /**
     * Value received from the server in loadGame or receiveResaveGame and echoed back unchanged in
     * sendResaveGame.
     */
    private int tag;
    private GameEntry entry;
    private Game game;
    private GameGui gui;

    public void enterGame(long gid)
    {
        sendWork.enterGame(gid);
    }

    public void loadGame(long gid)
    {
        sendWork.loadGame(gid);
    }

    /**
     * Rebuilds the game from the stored entry: rule choice, start position, clock settings, then
     * replay of every stored move. After that it syncs the clocks to the server values and either
     * opens the game screen or refreshes the screen already attached.
     */
    public void loadGame(GameEntry entry, int tag, int host, int wTime, int bTime)
    {
        this.entry = entry;
        this.tag = tag;
        this.host = host;
        Rule rule;
        // The upper 16 bits of the variant choose the rule set; for example, a variant of 0x10000
        // shifted right by 16 gives 1, which selects the pawn rule.
        if ((entry.getVariant() >> 16) == 1) {
            rule = RuleBuilder.pawn;
        } else {
            rule = RuleBuilder.standard;
        }
        Position pos = GameUtil.createStartPosition(entry.getVariant());
        // The base time is given in minutes and the increment in seconds; both become
        // milliseconds, so a time of 5 and an add of 3 give 300000 and 3000.
        game = new Game(rule, pos, null,
            entry.getTime() * 60 * 1000, entry.getAdd() * 1000);
        for (Move m : entry.getMoves()) {
            game.addMoveToGameTree(m);
        }
        fixTime(wTime, bTime);
        // Without a screen, the activity is started and is expected to attach itself through
        // setGui. Otherwise the existing screen is re-initialised for the new game.
        if (gui == null) {
            GameActivity.start(context);
        } else {
            setGui(gui);
        }
        startTimeHandler();
    }

    /**
     * If no matching game is loaded or no screen is attached, a full reload is requested after one
     * second. Otherwise the local state is sent to the server so it can reply with a resave that
     * reconciles the two.
     */
    public void reconnect(final long gid)
    {
        if (entry == null || gid != entry.getId() || gui == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    loadGame(gid);
                }
            }, 1000L);
        } else {
            sendResaveGame();
        }
    }

    public void receiveResaveGame(long gid, int tag, int remainTime, int index, Move[] moves)
    {
        if (entry == null || gid != entry.getId()) {
            return;
        }
        this.tag = tag;
        // Number of plies the local game is ahead of the server's index. A negative value means
        // the server is ahead, and the undo loop below then does nothing.
        int back = game.getIndex() - index;
        // A single move with the server not behind is handled as one new move, so it is animated
        // like a normal incoming move.
        if (back <= 0 && moves.length == 1) {
            Position pos0 = game.getCurrentPos();
            game.addMoveToGameTree(moves[0]);
            fixTime(remainTime);
            checkDraw();
            if (gui != null) {
                Position pos1 = game.getCurrentPos();
                gui.makeMove(pos0, moves[0], pos1);
                updateTime();
            }
        } else {
            // Otherwise the extra local plies are rolled back, the server's moves are appended,
            // and the whole board is redrawn without animation. For example, local index 10 and
            // server index 8 with three moves gives two undos, then three additions.
            for (int n = 0; n < back; n++) {
                game.undoMove();
            }
            for (Move move : moves) {
                game.addMoveToGameTree(move);
            }
            fixTime(remainTime);
            updatePosition();
            updateTime();
        }
    }

    public void receiveMove(long gid, int index, int remainTime, Move move)
    {
        L.d(this, "<-- " + remainTime);
        if (entry == null || gid != entry.getId()) {
            return;
        }
        // An index equal to the local index is the next move. One less means the move is already
        // applied locally, so only the clock is corrected. Any other gap means the two sides are
        // out of step, so a resave is requested.
        if (index == game.getIndex()) {
            Position pos0 = game.getCurrentPos();
            game.addMoveToGameTree(move);
            fixTime(remainTime);
            checkDraw();
            if (gui != null) {
                Position pos1 = game.getCurrentPos();
                gui.makeMove(pos0, move, pos1);
                updateTime();
            }
        } else if (index + 1 == game.getIndex()) {
            fixTime(remainTime);
        } else {
            sendResaveGame();
        }
    }

    /**
     * Runs only when the local player is to move. A dead position (reason 1) and the fifty-move
     * rule (reason 3) are claimed at once. Repetition instead shows prompt phase 2, leaving the
     * choice to the player; other states are ignored.
     */
    private void checkDraw()
    {
        if (isHostTurn()) {
            GameState state = game.getCurrentGameState();
            switch (state) {
            case DRAW_NO_MATE:
                cmdDraw(1);
                break;
            case DRAW_REP:
                if (gui != null) {
                    gui.showDrawRequest(2);
                }
                break;
            case DRAW_50:
                cmdDraw(3);
                break;
            }
        }
    }

    /**
     * False for spectators, because host is then neither 0 nor 1.
     */
    private boolean isHostTurn()
    {
        return (host == 0 && game.whiteMove()) || (host == 1 && !game.whiteMove());
    }

    /**
     * Only messages from the opponent of a seated player count. Message id 1 is a draw offer
     * (phase 0) and id 0 is a refusal (phase -1), which match what sendDraw and sendDisagreeDraw
     * send. The text itself is not used.
     */
    public void receiveMessage(long gid, int uid, int mid, String msg)
    {
        if (entry == null || gid != entry.getId()) {
            return;
        }
        if (uid == entry.getwUid()) {
            if (host == 1) {
                if (mid == 0) {
                    if (gui != null) {
                        gui.showDrawRequest(-1);
                    }
                } else if (mid == 1) {
                    if (gui != null) {
                        gui.showDrawRequest(0);
                    }
                }
            }
        } else if (uid == entry.getbUid()) {
            if (host == 0) {
                if (mid == 0) {
                    if (gui != null) {
                        gui.showDrawRequest(-1);
                    }
                } else if (mid == 1) {
                    if (gui != null) {
                        gui.showDrawRequest(0);
                    }
                }
            }
        }
    }

    public void receiveGameResult(long gid, int result, int reason)
    {
        if (entry == null || gid != entry.getId()) {
            return;
        }
        if (entry.getResult() != 0) { // already set game over
            return;
        }
        // The clocks are frozen and shown one last time before the tick loop stops. The final move
        // list and outcome are then saved, so a reload shows the finished game.
        game.setResult(GameResult.valueOf(result));
        game.stopTime();
        updateTime();
        stopTimeHandler();
        entry.setMoves(game.getMainMoveList());
        entry.setResult(result);
        entry.setReason(reason);
        DBHelper.getInstance(context).saveGame(entry);
        if (gui != null) {
            gui.gameOver(result, reason);
        } else if (host == 0 || host == 1) {
            Toast.makeText(context, GameUtil.getTerminationTag(context, result, reason), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the local move count, the last move and the clock of the side to move so the server
     * can tell how far the two histories differ.
     */
    public void sendResaveGame()
    {
        sendWork.resaveGame(entry.getId(), tag, game.getRemainingTime(game.whiteMove()),
            game.getIndex(), game.getCurrentMove());
    }

    public void sendMove(Move move)
    {
        // The position is captured before the move is added, so the index sent is that of the
        // position the move was played from. The time sent is the mover's clock after their move.
        Position pos = game.getCurrentPos();
        game.addMoveToGameTree(move);
        updateTime();
        int time = game.getRemainingTime(pos.whiteMove());
        L.e(this, "--> " + time);
        sendWork.sendMove(entry.getId(), pos.getIndex(), time, move);
    }

    public void cmdResign()
    {
        sendWork.sendResign(entry.getId());
    }

    public void cmdDraw(int reason)
    {
        sendWork.sendDraw(entry.getId(), reason);
    }

    /**
     * The offer goes to the opponent's uid with message id 1. Spectators send nothing.
     */
    public void sendDraw()
    {
        if (host == 0) {
            sendWork.sendMessage(entry.getId(), entry.getbUid(), 1, null);
        } else if (host == 1) {
            sendWork.sendMessage(entry.getId(), entry.getwUid(), 1, null);
        }
    }

    public void sendDisagreeDraw()
    {
        if (host == 0) {
            sendWork.sendMessage(entry.getId(), entry.getbUid(), 0,
                context.getResources().getString(R.string.hint_draw_disagree));
        } else if (host == 1) {
            sendWork.sendMessage(entry.getId(), entry.getwUid(), 0,
                context.getResources().getString(R.string.hint_draw_disagree));
        }
    }

    /**
     * Requires a loaded game. A finished game is shown as over right away, so a screen opened
     * after the result still sees it.
     */
    public void setGui(GameGui gui)
    {
        this.gui = gui;
        gui.initGui(game.getRule(), host, entry.getwUid(), entry.getbUid());
        updatePosition();
        updateTime();
        if (entry.getResult() != 0) {
            gui.gameOver(entry.getResult(), entry.getReason());
        }
    }

    /**
     * The game and its clock loop stay alive after the screen detaches; only the server is told
     * the screen has left.
     */
    public void removeGui()
    {
        if (entry != null) {
            sendWork.leaveGame(entry.getId());
        }
        gui = null;
    }

    private void updatePosition()
    {
        if (gui != null) {
            gui.setPosition(game.getCurrentPos());
        }
    }

    /**
     * Returns the delay in milliseconds until the next tick, chosen so that ticks fall on the
     * displayed unit boundary.
     */
    private int updateTime()
    {
        int wTime = game.getRemainingTime(true);
        int bTime = game.getRemainingTime(false);
        if (gui != null) {
            gui.updateTime(game.whiteMove(), wTime, bTime);
        }
        int time = game.whiteMove() ? wTime : bTime;
        int delay;
        // Once the clock of the side to move runs below zero, a timeout is sent every second, but
        // only if that side is the local player.
        if (time < 0) {
            if (isHostTurn()) {
                sendWork.sendTimeout(entry.getId());
            }
            delay = 1000;
        } else {
            // Under ten seconds the display works in tenths, so 9876 ms gives a delay of 76. Above
            // that it works in whole seconds, so 12345 ms gives 345. An exact boundary gives 0,
            // which reposts the tick at once.
            delay = time < 10 * 1000 ? time % 100 : time % 1000;
        }
        return delay;
    }

    /**
     * The server time replaces the clock of the side not on move, which is the side that just
     * moved. The clock of the side on move keeps its local value.
     */
    private void fixTime(int remainTime)
    {
        int wTime = game.whiteMove() ? game.getRemainingTime(true) : remainTime;
        fixTime(wTime, game.whiteMove() ? remainTime : game.getRemainingTime(false));
    }

    /**
     * For example, with host white, a local 60000 against a server 62000 keeps 60000, while 64000
     * would replace it. The opponent's clock always takes the server value, and spectators take
     * both.
     */
    private void fixTime(int whiteBaseTime, int blackBaseTime)
    {
        int wTime = game.getRemainingTime(true);
        int bTime = game.getRemainingTime(false);
        // the own clock keeps its local value unless it drifts more than 3 seconds
        wTime = host == 0 ? (Math.abs(wTime - whiteBaseTime) > 3000 ? whiteBaseTime : wTime) : whiteBaseTime;
        bTime = host == 1 ? (Math.abs(bTime - blackBaseTime) > 3000 ? blackBaseTime : bTime) : blackBaseTime;
        // The clock is restarted from these values, so a correction takes effect on the next tick.
        game.setBaseTime(game.whiteMove(), wTime, bTime);
        game.startTime();
    }

    /**
     * Each message recomputes the clocks and reposts itself after the delay from updateTime, so
     * the loop runs until its messages are removed.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            sendEmptyMessageDelayed(0, updateTime());
        }
    };

    private void startTimeHandler()
    {
        // Pending ticks are cleared first so that repeated loads never leave two loops running.
        stopTimeHandler();
        timeHandler.sendEmptyMessage(0);
    }

    private void stopTimeHandler()
    {
        timeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Private so that instances come only from getInstance; the context passed on the first call
     * is kept for the lifetime of the singleton.
     */
    private GameManager(Context context)
    {
        this.context = context;
        sendWork = SendWork.getInstance(context);
    }

    public void onDestroy()
    {
        // The clock loop reads the game, so it stops before the game is cleared.
        stopTimeHandler();
        entry = null;
        game = null;
        gui = null;
    }

    private static GameManager instance;

    public static GameManager getInstance(Context context)
    {
        if (instance == null) {
            instance = new GameManager(context);
        }
        return instance;
    }
}
