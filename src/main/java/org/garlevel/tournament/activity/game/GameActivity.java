/*
 * Shows an online chess game whose state is pushed in by the shared GameManager through the
 * GameGui callbacks; the user's board moves and menu choices go back to the manager as commands.
 * initGui has to run before onRefresh and updateTime. It stores the side code, sets which colour
 * sits at the bottom, binds the colour-named player views to the top or bottom slots, and
 * registers for friend refreshes. The host and result fields then decide whether resign and draw
 * are offered and whether leaving needs confirmation.
 */
package org.garlevel.tournament.activity.game;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synodor.chess.board.BoardStyleBuilder;
import com.synodor.chess.board.BoardView;
import com.synodor.chess.board.OnBoardEventListener;
import com.synodor.chess.logic.Move;
import com.synodor.chess.logic.Position;
import com.synodor.chess.logic.Rule;
import com.synodor.chess.logic.RuleBuilder;
import com.synodor.library.dialog.SimpleDialogBuilder;
import com.synodor.library.util.CharSequenceUtil;
import com.synodor.library.util.ContextUtil;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.OnRefreshListener;
import org.garlevel.tournament.game.GameGui;
import org.garlevel.tournament.game.GameManager;
import org.garlevel.tournament.game.GameUtil;
import org.garlevel.tournament.util.FormatUtil;
import org.garlevel.tournament.view.CustomSnackbar;

public class GameActivity extends BaseActivity implements GameGui, OnBoardEventListener, OnRefreshListener {
    /**
     * Side code from initGui: 0 plays white, 1 plays black, any other value only watches; it
     * drives board orientation, which moves are allowed and which controls are active.
     */
    private int host;
    /**
     * 0 while the game runs; gameOver stores its result (1 shows 1-0, 2 shows 0-1, any other value
     * a draw), which turns off resign, draw and the exit prompt.
     */
    private int result;
    private BoardView boardView;
    /**
     * Entries returned by friendManager.showFriend in initGui; onRefresh reads them, so it must
     * not run before initGui.
     */
    private FriendEntry whitePlayer;
    private FriendEntry blackPlayer;
    /**
     * Pointed at the top or bottom slot by initGui according to host, so these fields name a
     * colour rather than a screen position.
     */
    private TextView txtWhite;
    private TextView txtBlack;
    private TextView topTime;
    private TextView bottomTime;
    private ImageView imgBlack;
    private ImageView imgWhite;
    private ImageView topState;
    private ImageView bottomState;
    private View btnBack;
    private View btnMenu;

    private GameManager gameManager;
    private CustomSnackbar snackbar;

    public static void start(Context context) {
        Intent intent = new Intent(context, GameActivity.class);
        // NEW_TASK lets callers start the screen from a non-Activity context, such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void findView() {
        super.findView();

        // The layout must be inflated before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_game);

        boardView = (BoardView) findViewById(R.id.boardView);
        topTime = (TextView) findViewById(R.id.topTime);
        bottomTime = (TextView) findViewById(R.id.bottomTime);
        topState = (ImageView) findViewById(R.id.topState);
        bottomState = (ImageView) findViewById(R.id.bottomState);
        btnBack = findViewById(R.id.btnBack);
        btnMenu = findViewById(R.id.btnMenu);
        snackbar = (CustomSnackbar) findViewById(R.id.snackbar);
    }

    @Override
    public void setView() {
        super.setView();

        // Both clocks use the font loaded from the asset named digital.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "digital");

        topTime.setTypeface(typeface);
        bottomTime.setTypeface(typeface);

        // initGui later replaces this rule with the rule of the actual game.
        boardView.setRule(RuleBuilder.standard);
        boardView.setStyle(BoardStyleBuilder.create(this, 0, 1));
    }

    @Override
    public void setConnectView() {
        super.setConnectView();

        // host 2: spectating, no own connection state to show
        if (host != 2)
            bottomState.setImageResource(broadcastManager.isConnect() ? R.drawable.shape_state_online : R.drawable.shape_state_offline);
    }

    @Override
    public void init() {
        super.init();
        // Registering as GUI lets the shared manager push game state into this screen;
        // onBackPressed calls removeGui before finishing.
        gameManager = GameManager.getInstance(this);
        gameManager.setGui(this);
    }

    /**
     * Chooses orientation and allowed moves for the side, then binds the colour-named views to
     * slots. For example, host 1 enables only black moves, calls setHost(false) and puts white's
     * picture and text in the top slot, which matches updateTime putting white's clock on top when
     * isHost is false.
     */
    @Override
    public void initGui(Rule rule, int host, int whiteId, int blackId) {
        this.host = host;
        // Resets the game-over marker so the menu and the back press treat the new game as
        // running.
        result = 0;

        // host 0: playing white, 1: playing black, otherwise watching
        if (host == 0) {
            boardView.setHost(true);
            boardView.setEnableWhiteMove(true);
            boardView.setEnableBlackMove(false);
            imgBlack = (ImageView) findViewById(R.id.imgTop);
            txtBlack = (TextView) findViewById(R.id.txtTop);
            imgWhite = (ImageView) findViewById(R.id.imgBottom);
            txtWhite = (TextView) findViewById(R.id.txtBottom);
        } else if (host == 1) {
            boardView.setHost(false);
            boardView.setEnableWhiteMove(false);
            boardView.setEnableBlackMove(true);
            imgWhite= (ImageView) findViewById(R.id.imgTop);
            txtWhite = (TextView) findViewById(R.id.txtTop);
            imgBlack = (ImageView) findViewById(R.id.imgBottom);
            txtBlack = (TextView) findViewById(R.id.txtBottom);
        } else {
            boardView.setHost(true);
            boardView.setEnableWhiteMove(false);
            boardView.setEnableBlackMove(false);
            imgBlack = (ImageView) findViewById(R.id.imgTop);
            txtBlack = (TextView) findViewById(R.id.txtTop);
            imgWhite = (ImageView) findViewById(R.id.imgBottom);
            txtWhite = (TextView) findViewById(R.id.txtBottom);
        }
        boardView.setRule(rule);

        friendManager.setOnFriendActivityListener(imgWhite);
        friendManager.setOnFriendActivityListener(imgBlack);
        // Each picture carries its player's id as its tag.
        imgWhite.setTag(whiteId);
        imgBlack.setTag(blackId);
        whitePlayer = friendManager.showFriend(whiteId);
        blackPlayer = friendManager.showFriend(blackId);

        // Registered last, once both player entries exist, because onRefresh dereferences them.
        this.friendManager.addFriendRefreshListener(this);
    }

    /**
     * Redraws both player panels from the stored entries, with the sce_ format string placing the
     * score on a second line under the name.
     */
    @Override
    public void onRefresh() {
        ContextUtil.loadImage(imgWhite, whitePlayer.getIcon(), R.mipmap.display_friend);
        ContextUtil.loadImage(imgBlack, blackPlayer.getIcon(), R.mipmap.display_friend);

        txtWhite.setText(whitePlayer.getName() + "\n" + String.format(getString(R.string.sce_), whitePlayer.getScore()));
        txtBlack.setText(blackPlayer.getName() + "\n" + String.format(getString(R.string.sce_), blackPlayer.getScore()));
    }

    /**
     * Jumps to the position without animation; invalidate forces the redraw.
     */
    @Override
    public void setPosition(Position pos) {
        boardView.setPosition(pos);
        boardView.invalidate();
    }

    /**
     * Puts the board on the position before the move so redoMove can animate from it to post; when
     * the animation ends, onRedoMoveEnd draws the move arrow.
     */
    @Override
    public void makeMove(Position prevPos, Move move, Position post) {
        boardView.setPosition(prevPos);
        boardView.redoMove(prevPos, move, post, 1.0f);
    }

    /**
     * Maps colour clocks to screen clocks by orientation: when isHost is true, white's clock is
     * the bottom one.
     */
    @Override
    public void updateTime(boolean whiteMove, int whiteTime, int blackTime) {
        TextView wTime = boardView.isHost() ? bottomTime : topTime;
        TextView bTime = boardView.isHost() ? topTime : bottomTime;

        wTime.setText(FormatUtil.gameTime(whiteTime));
        bTime.setText(FormatUtil.gameTime(blackTime));

        // the side to move turns red below 10000 ms
        wTime.setTextColor(getResources().getColor(whiteMove ? (whiteTime < 10000 ? R.color.lost : R.color.primary_text_light) : R.color.disabled_text_light));
        // Black's clock mirrors white's. For example, with whiteMove true and whiteTime 9500,
        // white's clock gets the lost colour and black's the disabled colour; with whiteTime
        // 12000, white's clock shows normal text colour.
        bTime.setTextColor(getResources().getColor(!whiteMove ? (blackTime < 10000 ? R.color.lost : R.color.primary_text_light) : R.color.disabled_text_light));
    }

    /**
     * -1 only reports a refused draw; 0 and 2 show agree and disagree buttons; any other value
     * shows nothing.
     */
    @Override
    public void showDrawRequest(int drawState) {
        if (drawState == -1) {
            snackbar.setText(R.string.hint_draw_disagree);
            snackbar.show(0);
        } else if (drawState == 0) {
            snackbar.setText(R.string.hint_draw_0);
            snackbar.setAction0(R.string.agree, getResources().getColor(R.color.win), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Agreeing passes the same state code back to the manager.
                    gameManager.cmdDraw(0);
                    snackbar.dismiss();
                }
            });
            snackbar.setAction1(R.string.disagree, getResources().getColor(R.color.lost), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gameManager.sendDisagreeDraw();
                    snackbar.dismiss();
                }
            });
            snackbar.show(-2);
        } else if (drawState == 2) {
            snackbar.setText(R.string.hint_draw_2);
            snackbar.setAction0(R.string.agree, getResources().getColor(R.color.win), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gameManager.cmdDraw(2);
                    snackbar.dismiss();
                }
            });
            snackbar.setAction1(R.string.disagree, getResources().getColor(R.color.lost), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike state 0, disagreeing here only hides the bar and sends nothing to the
                    // manager.
                    snackbar.dismiss();
                }
            });
            snackbar.show(-2);
        }
    }

    /**
     * Freezes both sides, greys both clocks and shows the score coloured from the viewer's side.
     * Result 1 (1-0) uses the lost colour for host 1 and the win colour for anyone else, and
     * result 2 is the reverse. Draws use the draw colour.
     */
    @Override
    public void gameOver(int result, int gameOverReason) {
        // Stored so the menu and the back press stop treating the game as running.
        this.result = result;

        boardView.setEnableWhiteMove(false);
        boardView.setEnableBlackMove(false);
        topTime.setTextColor(getResources().getColor(R.color.disabled_text_light));
        bottomTime.setTextColor(getResources().getColor(R.color.disabled_text_light));

        CharSequence title;
        if (result == 1) {
            title = CharSequenceUtil.color("1-0", getResources().getColor(host == 1 ? R.color.lost : R.color.win));
        } else if (result == 2) {
            title = CharSequenceUtil.color("0-1", getResources().getColor(host == 0 ? R.color.lost : R.color.win));
        } else {
            title = CharSequenceUtil.color("1/2-1/2", getResources().getColor(R.color.draw));
        }

        // GameUtil builds the termination text from the result and gameOverReason.
        CharSequence message = CharSequenceUtil.color(GameUtil.getTerminationTag(this, result, gameOverReason), getResources().getColor(R.color.secondary_text_light));
        SimpleDialogBuilder.createInfoDialog(this, title, message);
    }

    /**
     * Forwards the user's board move to the manager; the board only lets through the colour
     * enabled in initGui.
     */
    @Override
    public void onMakeMove(Move move) {
        gameManager.sendMove(move);
    }

    /**
     * Marks the move with an arrow once makeMove's animation finishes.
     */
    @Override
    public void onRedoMoveEnd(Position prevPosition, Move move, Position currPosition) {
        boardView.addArrow(move, getResources().getColor(R.color.arrow));
    }

    @Override
    public void onUndoMoveEnd(Position prevPosition, Move move, Position currPosition) {

    }

    @Override
    public void onTurn(boolean whiteTurn) {

    }

    @Override
    public void onScale(int scale) {

    }

    @Override
    public void setListener() {
        super.setListener();
        // Both buttons route to onClick below.
        boardView.setOnBoardEventListener(this);
        btnBack.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnMenu:
                PopupMenu popupMenu = new PopupMenu(this, v);
                popupMenu.getMenuInflater().inflate(R.menu.menu_game, popupMenu.getMenu());
                // Resign and draw are enabled only while playing a side and before a result
                // exists.
                popupMenu.getMenu().findItem(R.id.item_resign).setEnabled((host == 0 || host == 1) && result == 0);
                popupMenu.getMenu().findItem(R.id.item_draw).setEnabled((host == 0 || host == 1) && result == 0);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.item_resign:
                                // Resigning needs confirmation, while a draw offer below is sent
                                // at once.
                                SimpleDialogBuilder.createAskDialog(GameActivity.this, R.string.remind, R.string.hint_resign, R.string.resign, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        gameManager.cmdResign();
                                    }
                                }, R.string.cancel, null);
                                break;
                            case R.id.item_draw:
                                gameManager.sendDraw();
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
                break;
        }
    }

    /**
     * While a played game is still running, leaving has to be confirmed; otherwise the screen
     * closes at once. Both paths call removeGui before finish.
     */
    @Override
    public void onBackPressed() {
        if ((host == 0 || host == 1) && result == 0) {
            SimpleDialogBuilder.createAskDialog(GameActivity.this, R.string.remind, R.string.hint_exit_game, R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    gameManager.removeGui();
                    finish();
                }
            });
        } else {
            gameManager.removeGui();
            finish();
        }
    }
}
