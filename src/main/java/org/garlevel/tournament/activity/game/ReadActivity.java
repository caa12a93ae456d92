/*
 * Shows a chess game from a PGN string passed in the launching intent and lets the user step back
 * and forward through its moves while the move text scrolls to follow. init builds a Game from the
 * PGN with pgnScreenText as its text side, and goNode keeps the game, the highlighted move text,
 * the board position and the button states in step. The undo and redo buttons call
 * undoMove/redoMove, which move the game at once and start a board animation; the board reports
 * the end through onUndoMoveEnd/onRedoMoveEnd, which call goNode and keep stepping while the
 * button stays pressed. Dragging vertically on the board resizes it, and onDestroy stores the
 * width as the starting size for the next visit.
 */
package org.garlevel.tournament.activity.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.synodor.chess.board.BoardStyleBuilder;
import com.synodor.chess.board.BoardView;
import com.synodor.chess.board.OnBoardEventListener;
import com.synodor.chess.logic.Game;
import com.synodor.chess.logic.GameNode;
import com.synodor.chess.logic.Move;
import com.synodor.chess.logic.Position;
import com.synodor.chess.logic.RuleBuilder;
import com.synodor.library.util.FileUtil;
import com.synodor.library.util.ShareUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.util.PgnFileUtil;

public class ReadActivity extends BaseActivity implements PgnScreenInterface, OnBoardEventListener, GestureDetector.OnGestureListener {

    /**
     * 跳转方法
     *
     * @param activity 开始类
     * @param pgn      棋谱
     * @param host     方向
     */
    public static void start(Activity activity, String pgn, boolean host) {
        // The "host" extra picks the board orientation in setView, where it defaults to true if
        // absent.
        Intent intent = new Intent(activity, ReadActivity.class);
        intent.putExtra("pgn", pgn);
        intent.putExtra("host", host);
        activity.startActivity(intent);
    }

    private BoardView boardView;
    private ScrollView scrollView;
    private TextView pgnView;
    private ImageView btnUndo, btnRedo, btnHost, imgHost;

    private int boardViewLength;
    private PgnScreenText pgnScreenText;
    private Game game;

    /**
     * 控件查看
     */
    @Override
    public void findView() {
        super.findView();
        setContentView(R.layout.activity_read);
        boardView = (BoardView) findViewById(R.id.boardView);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        pgnView = (TextView) findViewById(R.id.pgnView);
        btnUndo = (ImageView) findViewById(R.id.btnUndo);
        btnRedo = (ImageView) findViewById(R.id.btnRedo);
        btnHost = (ImageView) findViewById(R.id.btnHost);
        imgHost = (ImageView) findViewById(R.id.imgHost);
    }

    /**
     * 控件设置
     */
    @Override
    public void setView() {
        super.setView();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The board size comes from the last stored width, or the screen width on first use, and
        // is applied to both sides so the board stays square.
        int boardlength = pubKV.getInt("BOARD_VIEW_LENGTH", getResources().getDisplayMetrics().widthPixels);
        boardView.setRule(RuleBuilder.standard);
        boardView.getLayoutParams().width = boardlength;
        boardView.getLayoutParams().height = boardlength;
        boardView.setStyle(BoardStyleBuilder.create(this, 0, 1));
        boardView.setHost(getIntent().getBooleanExtra("host", true));
        pgnScreenText = new PgnScreenText(this);
        pgnView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "pgn"));
        pgnView.setFocusable(false);
        // Lets clickable spans in the spannable move text respond to taps.
        pgnView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 链接视图设置
     */
    @Override
    public void setConnectView() {
        super.setConnectView();
        setActionBarTitle(R.string.app_name);
    }

    /**
     * 初始化
     */
    @Override
    public void init() {
        super.init();
        String pgn = getIntent().getStringExtra("pgn");
        // The game is built with pgnScreenText so the move text is produced from the same PGN, and
        // goNode then draws the starting node.
        game = new Game(pgn, pgnScreenText, 0, 0);
        goNode(game.getCurrentNode());
    }

    /**
     * The game advances first, so the move and position read afterwards are the ones just played.
     * The board is reset to the old position so the animation starts from it, and runs at 0.3 when
     * fast is set, else 1.0. The board only catches up with the game in onRedoMoveEnd.
     */
    public void redoMove() {
        if (game.canRedoMove()) {
            Position fromPos = game.getCurrentPos();
            game.redoMove();
            Move move = game.getCurrentMove();
            Position toPos = game.getCurrentPos();
            boardView.setPosition(fromPos);
            boardView.redoMove(fromPos, move, toPos, fast ? 0.3f : 1.0f);
        }
    }

    public void undoMove() {
        if (game.canUndoMove()) {
            // The move must be read before game.undoMove(), because afterwards the current move is
            // the earlier one.
            Position fromPos = game.getCurrentPos();
            Move move = game.getCurrentMove();
            game.undoMove();
            Position toPos = game.getCurrentPos();
            boardView.setPosition(fromPos);
            boardView.undoMove(fromPos, move, toPos, fast ? 0.3f : 1.0f);
        }
    }

    /**
     * Set true by a long click and false by a plain click. The repeated steps from
     * onUndoMoveEnd/onRedoMoveEnd don't touch it, so a held button keeps the speed it started
     * with.
     */
    private boolean fast;
    /**
     * A long click is ignored while an animation runs. Returning true consumes the event, so the
     * same press does not also fire onClick.
     */
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            switch (view.getId()) {
                default:
                    break;
                case R.id.btnUndo:
                    if (!boardView.isAnimate()) {
                        fast = true;
                        undoMove();
                    }
                    break;
                case R.id.btnRedo:
                    if (!boardView.isAnimate()) {
                        fast = true;
                        redoMove();
                    }
                    break;

            }
            return true;
        }
    };

    /**
     * 去着法
     */
    @Override
    public void goNode(GameNode node) {
        game.goNode(node);
        pgnScreenText.setCurrent(node);
        pgnView.setText(pgnScreenText.getSpannableData());
        // Before the first layout pass the layout is null and the scroll step is skipped.
        Layout layout = pgnView.getLayout();
        if (layout != null) {
            int line = layout.getLineForOffset(pgnScreenText.getCurrPos());
            int y = line * pgnView.getLineHeight();
            int scrollY = scrollView.getScrollY();
            int max = scrollView.getHeight() - pgnView.getLineHeight();
            if (y - scrollY > max) {
                scrollView.smoothScrollTo(0, y - max / 2);
            } else if (y < scrollY) {
                scrollView.smoothScrollTo(0, y);
            }
        }
        boardView.setPosition(game.getCurrentPos());
        boardView.invalidate();
        // Both buttons are recoloured and enabled from the game's state after every node change,
        // so they turn grey at either end of the game.
        btnRedo.setColorFilter(game.canRedoMove() ? getResources().getColor(R.color.active_icon_light) : getResources().getColor(R.color.inactive_icon_light));
        btnRedo.setEnabled(game.canRedoMove());
        btnUndo.setColorFilter(!game.canUndoMove() ? getResources().getColor(R.color.inactive_icon_light) : getResources().getColor(R.color.active_icon_light));
        btnUndo.setEnabled(game.canUndoMove());
    }

    /**
     * 响应悔棋
     */
    @Override
    public void onUndoMoveEnd(Position fromPos, Move move, Position toPos) {
        // goNode redraws at the reached node. If the user still holds the button, the next step
        // starts here, and it stops once undoMove finds nothing left to undo.
        goNode(game.getCurrentNode());
        if (btnUndo.isPressed()) {
            undoMove();
        }
    }

    /**
     * 响应复棋
     */
    @Override
    public void onRedoMoveEnd(Position fromPos, Move move, Position toPos) {
        goNode(game.getCurrentNode());
        // The arrow for the move just played is added after goNode has set the board position.
        boardView.addArrow(move, getResources().getColor(R.color.draw));
        if (btnRedo.isPressed()) {
            redoMove();
        }
    }


    @Override
    public void onTurn(boolean isHost) {
    }

    @Override
    public void onScale(int scale) {

    }

    /**
     * 监听器设置
     */
    @Override
    public void setListener() {
        super.setListener();
        // Board gestures go to this activity's onDown/onScroll, which resize the board.
        boardView.setGestureDetector(new GestureDetector(this, this));
        boardView.setOnBoardEventListener(this);
        btnHost.setOnClickListener(this);
        btnRedo.setOnClickListener(this);
        btnUndo.setOnClickListener(this);
        btnRedo.setOnLongClickListener(onLongClickListener);
        btnUndo.setOnLongClickListener(onLongClickListener);
    }

    /**
     * 点击事件
     *
     * @param v 控件
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnUndo:
                if (!boardView.isAnimate()) {
                    fast = false;
                    undoMove();
                }
                break;
            case R.id.btnHost:
                // 切换方向
                imgHost.animate().rotationBy(180).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        boardView.setHost(!boardView.isHost());
                        boardView.invalidate();
                    }
                });
                break;
            case R.id.btnRedo:
                if (!boardView.isAnimate()) {
                    fast = false;
                    redoMove();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 创建菜单
     *
     * @param menu 菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 选择菜单选项
     *
     * @param item 选择项
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_share:
                // The share file name is "Event", the round text, then "White" + "vs" + "Black",
                // read from the game headers. A missing header is appended by StringBuffer as
                // "null".
                Map<String, String> headers = new HashMap<String, String>();
                game.getHeaders(headers);
                StringBuffer name = new StringBuffer();
                name.append(headers.get("Event"));
                name.append(' ');
                name.append(String.format(getString(R.string.round_no_str_), headers.get("Round")));
                name.append(' ');
                name.append(headers.get("White"));
                name.append("vs");
                name.append(headers.get("Black"));
                File pgnFile = PgnFileUtil.getPGNFile(this, name.toString());
                // An existing file with the same name is rewritten with this game.
                FileUtil.writeTextFile(pgnFile, game.toPgn());
                ShareUtil.shareFile(this, pgnFile);
                break;
            default:
                break;
        }
        // Every menu item is reported as handled, including ones not matched above.
        return true;
    }

    /**
     * 页面注销
     */
    @Override
    public void onDestroy() {
        // The current width, possibly changed by dragging, is saved for setView to read next time.
        pubKV.putInt("BOARD_VIEW_LENGTH", boardView.getLayoutParams().width);
        super.onDestroy();
    }


    public boolean onDown(MotionEvent e) {
        // Records the width at the start of a drag. Returning true lets the detector go on to
        // deliver scroll events.
        boardViewLength = boardView.getLayoutParams().width;
        return true;
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The new size is the start width plus the vertical drag from the down point, clamped
        // between a third of the screen width and the full width. With a 1080 screen and a start
        // of 900, dragging down 300 gives 1200, clamped to 1080; dragging up 700 gives 200, raised
        // to 360.
        int length = (int) (boardViewLength + e2.getY() - e1.getY());
        int max = getResources().getDisplayMetrics().widthPixels;
        length = Math.max(Math.min(length, max), max / 3);
        boardView.getLayoutParams().width = length;
        boardView.getLayoutParams().height = length;
        // Setting the params again makes the board lay out at the new size.
        boardView.setLayoutParams(boardView.getLayoutParams());
        return false;
    }

    public void onLongPress(MotionEvent e) {

    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * 走子不处理
     */
    public void onMakeMove(Move m) {
    }

    /**
     * The activity is the context the screen interface hands out.
     */
    @Override
    public Context getContext() {
        return this;
    }

}
