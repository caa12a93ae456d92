/*
 * Draws a chessboard and turns taps, drags and pinches on it into moves, animations and sounds.
 * setPosition stores the position, loads the resting pieces into baseChessView and asks the rule
 * for legal moves, so setRule must be called before it; until then legalMoves is empty and no
 * square can be picked. Taps go from the GestureDetector to onSingleTapUp and then onSquareClick.
 * Drags go through onScroll to onScrollStart and onScrollMove, and end in onUp, which onTouchEvent
 * calls on ACTION_UP. When a move is made, the moving piece is lifted out of baseChessView into
 * moveChessView, which is slid by an animator, and the end listener's setPosition puts everything
 * back into baseChessView.
 */
package com.synodor.chess.board;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.synodor.chess.R;
import com.synodor.chess.logic.ChessUtil;
import com.synodor.chess.logic.Move;
import com.synodor.chess.logic.Pair;
import com.synodor.chess.logic.Piece;
import com.synodor.chess.logic.Position;
import com.synodor.chess.logic.PositionBuilder;
import com.synodor.chess.logic.Rule;
import com.synodor.chess.logic.UndoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BoardView extends FrameLayout implements GestureDetector.OnGestureListener {

	/**
	 * Holds the pieces at rest; it is never added as a child, so dispatchDraw paints it and
	 * invalidate refreshes it by hand.
	 */
	private ChessView baseChessView;
	
	/**
	 * Child view that holds only the piece being dragged or animated; its translation is measured
	 * from the piece's own square, so translation 0 draws it where it started.
	 */
	private ChessView moveChessView;

	/**
	 * -1 when nothing is selected, else a square index 0..63.
	 */
	private int select; // 当前选中的Square

	/**
	 * Bit n is set when a legal move goes from select to square n; bit 28 (0x10000000) marks a
	 * move to square 28.
	 */
	private long hints; // 选中后可走的位的long数据

	/**
	 * Stays -1 unless the square under the dragging finger is a legal target; it is drawn only
	 * while isMove is true.
	 */
	private int moveHint; // 移动时的提示框

	/**
	 * The three gesture modes are set in onScroll, each branch checks the other two so only one
	 * runs, and onUp clears all three.
	 */
	private boolean isMove; // 是否在移动的标识

	private boolean isScale; // 是否在缩放的标识
	
	private boolean isTurn; // 是否在翻转的标识
	
	/**
	 * True from the start of any animation until its end listener calls setPosition; while set,
	 * isEnableMove returns false and input is ignored.
	 */
	private boolean isAnimate; // 是否在播放动画
	
	private boolean enableTouch;
	
	private boolean enableScale;
	
	private boolean enableTurn;

	private boolean enableWhiteMove;

	private boolean enableBlackMove;
	
	private Position position; // 主局面
	
	private List<Move> legalMoves; // 合法走法
	
	private Rule rule;
	
	private BoardStyle style;

	/**
	 * Side of the square board area, the smaller of the measured width and height.
	 */
	private int size; // onMeasure计算出棋盘的大小

	private Paint paint;
	
	private OnBoardEventListener listener;
	
	private OnSquareListener onSquareListener;
	
	private GestureDetector gestureDetector;
	
	/**
	 * Each arrow is kept with its color and sorted longest first, so shorter arrows are drawn
	 * later and sit on top.
	 */
	private List<Pair<Move,Integer>> arrows;
	
	/**
	 * Orders by squared distance in squares, using index % 8 as file and index / 8 as rank, and
	 * negates the result for descending order: 0 to 63 gives 49 + 49 = 98 and sorts before 12 to
	 * 28, which gives 0 + 4 = 4.
	 */
	private static final Comparator<Pair<Move,Integer>> arrowsComparator = new Comparator<Pair<Move,Integer>>(){
		@Override
		public int compare(Pair<Move,Integer> o1, Pair<Move,Integer> o2) {
			Integer l1 = getMoveLengthSquare(o1.first);
			Integer l2 = getMoveLengthSquare(o2.first);
			return 0 - l1.compareTo(l2);
		}
		private int getMoveLengthSquare(Move move) {
			int x0 = move.getFrom() % 8;
			int y0 = move.getFrom() / 8;
			int x1 = move.getTo() % 8;
			int y1 = move.getTo() / 8;
			return (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0);
		}
	};

	/**
	 * Records whether the promotion menu was opened by a drag, so the chosen move keeps the drag's
	 * offset and plays the scroll animation.
	 */
	private boolean upScrollMove;

	private LinearLayout layMenu;
	private FloatingActionButton menu0,menu1,menu2,menu3;

	private BoardSoundData sound;

	/**
	 * Board width and finger gap captured when a pinch starts; later pinch events resize relative
	 * to them.
	 */
	private int boardLength;

	private int pointerLength;

	public interface OnSquareListener {

		void onSquareClick(int sq);
	}
	
	/**
	 * Each piece button's tag holds a promotion Move. All four buttons fade out, and only when
	 * menu0's fade ends is the tag read and the move played.
	 */
	private OnClickListener menuListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			fadeOut(menu1);
			fadeOut(menu2);
			fadeOut(menu3);
			fadeOut(menu0).setListener(new AnimatorListenerAdapter(){
				@Override
				public void onAnimationEnd(Animator animation) {
					// A tap beside the choices, on the menu's background, cancels the promotion.
					if (!(v.getTag() instanceof Move)) {
						layMenu.setVisibility(INVISIBLE);
						return;
					}
					Move move = (Move)v.getTag();
					listener.onMakeMove(move);
					// pos0 keeps the state before the move for the animation and the sounds, and
					// pos1 receives the move; the shown position is replaced only when the
					// animation ends.
					Position pos0 = new Position(position);
					Position pos1 = new Position(position);
					rule.makeMove(pos1, move, new UndoInfo());
					redoMove(pos0, move, pos1, upScrollMove, 1.0f);
					layMenu.setVisibility(INVISIBLE);
				}
			});
			
		}
		
	};

	public BoardView(Context context) {
		this(context, null);
	}
	
	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		
		// moveChessView is added before layMenu, so the promotion menu is drawn above the moving
		// piece.
		baseChessView = new ChessView(context);
		
		moveChessView = new ChessView(context);
		addView(moveChessView);

		// setStyle passes the style to both chess views, so it must run after both are created.
		setStyle(BoardStyleBuilder.createDefault(context));
		
		select = -1;
		hints = 0;
		moveHint = -1;
		
		isMove = false;
		isScale = false;
		isTurn = false;
		isAnimate = false;
		
		enableTouch = true;
		enableScale = false;
		enableTurn = false;
		enableWhiteMove = false;
		enableBlackMove = false;
		
		position = PositionBuilder.createStart();
		legalMoves = new ArrayList<Move>();
		
		arrows = new ArrayList<Pair<Move,Integer>>();

		layMenu = new LinearLayout(getContext());
		LayoutInflater.from(getContext()).inflate(R.layout.dialog_board_menu, layMenu);
		menu0 = (FloatingActionButton) layMenu.findViewById(R.id.menu0);
		menu1 = (FloatingActionButton) layMenu.findViewById(R.id.menu1);
		menu2 = (FloatingActionButton) layMenu.findViewById(R.id.menu2);
		menu3 = (FloatingActionButton) layMenu.findViewById(R.id.menu3);

		// The background is given the same listener; its tag is not a Move, so tapping it cancels.
		layMenu.findViewById(R.id.layout).setOnClickListener(menuListener);
		menu2.setOnClickListener(menuListener);
		menu1.setOnClickListener(menuListener);
		menu0.setOnClickListener(menuListener);
		menu3.setOnClickListener(menuListener);

		addView(layMenu);
		layMenu.setVisibility(INVISIBLE);
		
		sound = BoardSoundData.getInstance(context);

		gestureDetector = new GestureDetector(context, this);
	}

	public void setRule(Rule rule) {
		this.rule = rule;
	}
	
	/**
	 * 切换局面
	 */
	public void setPosition(Position position) {
		// Also runs from every animation's end listener, so it rebuilds the resting pieces,
		// empties moveChessView, drops the selection and arrows, and clears isAnimate.
		this.position = position;
		baseChessView.setSquares(position.getSquares());
		moveChessView.clear();
		clearSelect();
		clearArrow();
		legalMoves = rule.getLegalMoves(position);
		isAnimate = false;
	}

	/**
	 * 走棋动画
	 */
	public void redoMove(Position pos0, Move move, Position pos1){
		redoMove(pos0, move, pos1, false, 1.0f);
	}

	public void redoMove(Position pos0, Move move, Position pos1, float durationScale) {
		redoMove(pos0, move, pos1, false, durationScale);
	}

	/**
	 * Lifts the piece off its from square into moveChessView, then slides it to the target. After
	 * a drag, moveChessView still carries the drag offset, so the scroll animation continues from
	 * where the piece was dropped instead of restarting at the from square.
	 */
	private void redoMove(final Position pos0, final Move move, final Position pos1, boolean isScrollMove, float durationScale) {

		isAnimate = true;

		clearSelect();
		clearArrow();
		baseChessView.clear(move.getFrom());
		moveChessView.setSquare(move.getFrom(), pos0.getPiece(move.getFrom()));

		invalidate();

		Animator.AnimatorListener endListener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				playMoveSound(pos0, move, pos1);
				setPosition(pos1);
				if (listener != null) {
					listener.onRedoMoveEnd(pos0, move, pos1);
				}
				invalidate();
			}
		};
		if(isScrollMove){
			playScrollMoveAnimation(move, endListener);
		} else {
			playClickMoveAnimation(move, true, durationScale, endListener);
		}
	}
	
	/**
	 * 悔棋动画
	 */
	public void undoMove(Position pos0, Move move, Position pos1){
		undoMove(pos0, move, pos1, 1.0f);
	}

	/**
	 * pos0 is the position before the undo, with the piece on the move's to square; that piece is
	 * lifted and slid back to the from square, and pos1 is shown at the end.
	 */
	public void undoMove(final Position pos0, final Move move, final Position pos1, float durationScale) {

		isAnimate = true;
		
		clearSelect();
		clearArrow();
		baseChessView.clear(move.getTo());
		moveChessView.setSquare(move.getTo(), pos0.getPiece(move.getTo()));

		invalidate();
		playClickMoveAnimation(move, false, durationScale, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				sound.playPreMove();
				setPosition(pos1);
				if (listener != null) {
					listener.onUndoMoveEnd(pos0, move, pos1);
				}
				invalidate();
			}
		});
	}

	/**
	 * 是否可以走棋
	 */
	public boolean isEnableMove() {
		// The side to move must be enabled, and no animation may be running.
		return !isAnimate && ((position.whiteMove() && enableWhiteMove) || (!position.whiteMove() && enableBlackMove));
	}

	public boolean isEnableWhiteMove() {
		return enableWhiteMove;
	}
	
	public void setEnableWhiteMove(boolean enableWhiteMove) {
		this.enableWhiteMove = enableWhiteMove;
	}
	
	public boolean isEnableBlackMove() {
		return enableBlackMove;
	}
	
	public void setEnableBlackMove(boolean enableBlackMove) {
		this.enableBlackMove = enableBlackMove;
	}

	/**
	 * 棋盘点击函数，对应Android上的单击
	 */
	private void onSquareClick(int sq) {
		if (select == -1) {
			if (isLegalFrom(sq)) {
				setSelect(sq);
				invalidate();
			} else {
				playInvalidSquare(sq);
			}
		} else if (isLegalTo(select, sq)) {
			// isLegalTo matched from and to, yet the move with promotion value 0 is not listed;
			// the code handles this case as a promotion and asks for the piece.
			Move move = Move.create(select, sq, 0);
			if (!legalMoves.contains(move)) {
				showUpMenu(move, false);
			} else if (listener != null){
				listener.onMakeMove(move);
				Position pos0 = new Position(position);
				Position pos1 = new Position(position);
				rule.makeMove(pos1, move, new UndoInfo());
				redoMove(pos0, move, pos1, false, 1.0f);
			}
		} else if (isLegalFrom(sq)) {
			setSelect(sq);
			invalidate();
		} else {
			// playInvalidSquare ends in setPosition, so the selection is dropped after the shake.
			playInvalidSquare(select);
		}
	}

	/**
	 * 棋盘滚动函数，对应Android上的按下并移动
	 * 根据某一位置是否可选定，来判断onScroll是否可用
	 */
	private boolean onScrollStart(int sq){
		boolean started = false;
		if(sq >= 0 && sq < 64 && isLegalFrom(sq)){
			setSelect(sq);
			baseChessView.clear(sq);
			moveChessView.setSquare(sq, position.getPiece(sq));
			invalidate();
			started = true;
		}
		return started;
	}

	/**
	 * x and y are the finger's offset from the press point, so the piece keeps the same offset
	 * from the finger as when it was grabbed. A redraw is asked for only when moveHint changes.
	 */
	private void onScrollMove(float x, float y, int sq){
		moveChessView.setTranslationX(x);
		moveChessView.setTranslationY(y);
		if(isLegalTo(select, sq)){
			if(moveHint != sq){
				moveHint = sq;
				invalidate();
			}
		} else {
			if(moveHint != -1){
				moveHint = -1;
				invalidate();
			}
		}
	}

	private void onScrollEnd(int sq){
		moveHint = -1;
		if(isLegalTo(select, sq)){
			Move move = Move.create(select, sq, 0);
			if (!legalMoves.contains(move)) {
				showUpMenu(move, true);
			} else if (listener != null){
				listener.onMakeMove(move);
				Position pos0 = new Position(position);
				Position pos1 = new Position(position);
				rule.makeMove(pos1, move, new UndoInfo());
				redoMove(pos0, move, pos1, true, 1.0f);
			}
		} else {
			// On a drop that is not a legal target, a scroll animation plays and then setPosition
			// with the unchanged position puts the piece back on the resting view and clears the
			// selection.
			isAnimate = true;
			Animator.AnimatorListener listener = new AnimatorListenerAdapter(){
				@Override
				public void onAnimationEnd(Animator animation) {
					setPosition(position);
					invalidate();
				}
			};
			playScrollMoveAnimation(Move.create(0), listener);
			sound.playIllegal();
		}
	}

	public int getSelect() {
		return select;
	}

	public void setSelect(int select) {
		this.select = select;
		this.hints = 0;
		for (Move m : legalMoves) {
			if (m.getFrom() == select) {
				// The shift uses 1L because a 32-bit int shift only uses the low five bits of the
				// count, so target 40 would set bit 8.
				hints |= 1L << m.getTo();
			}
		}
	}
	
	public void clearSelect() {
		this.select = -1;
		this.hints = 0;
	}

	/**
	 * Both checks scan legalMoves linearly.
	 */
	private boolean isLegalFrom(int select) {
		for (Move m : legalMoves) {
			if (m.getFrom() == select) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isLegalTo(int select, int to) {
		for (Move m : legalMoves) {
			if (m.getFrom() == select && m.getTo() == to) {
				return true;
			}
		}
		return false;
	}

	private ViewPropertyAnimator playScrollMoveAnimation(Move move, Animator.AnimatorListener listener) {
		int x0 = ChessUtil.getSquareX(move.getFrom());
		int y0 = ChessUtil.getSquareY(move.getFrom());
		int x1 = ChessUtil.getSquareX(move.getTo());
		int y1 = ChessUtil.getSquareY(move.getTo());
		// When the board is turned, both the file and the rank are mirrored.
		if (!style.isHost()) {
			x0 = 7 - x0;
			y0 = 7 - y0;
			x1 = 7 - x1;
			y1 = 7 - y1;
		}
		float space = BoardDrawUtil.calSpace(size, style);
		float toX = (x1 - x0) * space;
		// Uses y0 - y1 because screen y grows downward while the rank grows upward.
		float toY = (y0 - y1) * space;
		// 50 ms plus 25 ms for each square still left between the current drag offset and the
		// target: a drop right on the target takes 50 ms, and a drop two squares short takes 100
		// ms.
		int duration = (int) (50 + 25 * Math.max(
				Math.abs(moveChessView.getTranslationX() - toX),
				Math.abs(moveChessView.getTranslationY() - toY)) / space);
		moveChessView.clearAnimation();
		return moveChessView.animate().translationX(toX).translationY(toY).setInterpolator(new DecelerateInterpolator()).setDuration(duration).setListener(listener);
	}

	/**
	 * forward slides from from to to, and backward slides from to to from. The translation is
	 * reset to 0 first, because the piece starts on its own square.
	 */
	private void playClickMoveAnimation(Move move, boolean forward, float durationScale, Animator.AnimatorListener listener) {
		int x0 = ChessUtil.getSquareX(forward ? move.getFrom() : move.getTo());
		int y0 = ChessUtil.getSquareY(forward ? move.getFrom() : move.getTo());
		int x1 = ChessUtil.getSquareX(forward ? move.getTo() : move.getFrom());
		int y1 = ChessUtil.getSquareY(forward ? move.getTo() : move.getFrom());
		if (!style.isHost()) {
			x0 = 7 - x0;
			y0 = 7 - y0;
			x1 = 7 - x1;
			y1 = 7 - y1;
		}
		float space = BoardDrawUtil.calSpace(size, style);
		// The longer of the file and rank distances gives 30 ms a square on top of 90 ms: a
		// two-rank move takes 150 ms at scale 1 and 75 ms at 0.5.
		int duration = (int) ((Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) * 30 + 90) * durationScale);
		moveChessView.clearAnimation();
		moveChessView.setTranslationX(0);
		moveChessView.setTranslationY(0);
		moveChessView.animate().translationX((x1 - x0) * space).translationY((y0 - y1) * space).setInterpolator(new FastOutSlowInInterpolator()).setDuration(duration).setListener(listener);
	}

	/**
	 * An empty square gives no shake and no sound.
	 */
	public void playInvalidSquare(int sq){
		int piece = position.getPiece(sq);
		if(!Piece.isEmpty(piece)){
			isAnimate = true;
			baseChessView.clear(sq);
			moveChessView.setSquare(sq, piece);
			invalidate();
			// The piece swings between -d and +d, with d an eighth of a square. The interpolator
			// sin(4πt)/2 + 0.5 runs two full swings and returns 0.5 at t = 1, so the piece ends at
			// translation 0.
			float d = BoardDrawUtil.calSpace(size, style) / 8;
			moveChessView.clearAnimation();
			moveChessView.setTranslationX(-d);
			moveChessView.setTranslationY(0);
			moveChessView.animate().translationX(d).setDuration(200).setListener(null).setInterpolator(new Interpolator() {
				@Override
				public float getInterpolation(float input) {
					return (float) (Math.sin(input * Math.PI * 4) / 2 + 0.5);
				}
			}).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					setPosition(position);
					invalidate();
				}
			});
			sound.playIllegal();
		}
	}

	/**
	 * Only one sound plays, in this order: check, then capture, then promotion, then a plain move
	 * whose argument tells whether the mover's color matches isHost.
	 */
	private void playMoveSound(Position pos0, Move move, Position pos1) {
		if (rule.inCheck(pos1)) {
			sound.playCheck();
		} else if (!Piece.isEmpty(pos0.getPiece(move.getTo()))) {
			sound.playCapture();
		} else if (move.hasUp()) {
			sound.playUp();
		} else {
			sound.playMove(pos0.whiteMove() == style.isHost());
		}
	}

	private void showUpMenu(Move move, boolean isScrollMove) {
		// The menu only appears here; the move is made in menuListener once a piece is chosen.
		upScrollMove = isScrollMove;

		ChessStyle chessStyle;
		if (position.whiteMove()) {
			chessStyle = getwChessStyle();
		} else {
			chessStyle = getbChessStyle();
		}

		// 升变可选的棋子：白方 2..5，黑方 8..11
		menu0.setImageResource(position.whiteMove() ? chessStyle.getResourceId(2) : chessStyle.getResourceId(8));
		menu1.setImageResource(position.whiteMove() ? chessStyle.getResourceId(3) : chessStyle.getResourceId(9));
		menu2.setImageResource(position.whiteMove() ? chessStyle.getResourceId(4) : chessStyle.getResourceId(10));
		menu3.setImageResource(position.whiteMove() ? chessStyle.getResourceId(5) : chessStyle.getResourceId(11));

		menu0.setTag(Move.create(move.getFrom(), move.getTo(), position.whiteMove() ? 2 : 8));
		menu1.setTag(Move.create(move.getFrom(), move.getTo(), position.whiteMove() ? 3 : 9));
		menu2.setTag(Move.create(move.getFrom(), move.getTo(), position.whiteMove() ? 4 : 10));
		menu3.setTag(Move.create(move.getFrom(), move.getTo(), position.whiteMove() ? 5 : 11));

		float space = BoardDrawUtil.calSpace(size, style);
		// Each button is 70% of two squares wide with a 15% margin on each side, so it fills
		// exactly two squares: with 100 px squares, 140 + 2 × 30 = 200.
		int width = (int) (space * 2 * 0.7F);
		int margin = (int) (space * 2 * 0.15F);

		setLayoutParams(menu0, width, margin);
		setLayoutParams(menu1, width, margin);
		setLayoutParams(menu2, width, margin);
		setLayoutParams(menu3, width, margin);

		layMenu.setVisibility(VISIBLE);

		fadeIn(menu0);
		fadeIn(menu1);
		fadeIn(menu2);
		fadeIn(menu3);
	}

	private void setLayoutParams(View view, int width, int margin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.width = width;
		params.height = width;
		if (Build.VERSION.SDK_INT >= 21) {
			params.topMargin = margin;
			params.bottomMargin = margin;
			params.leftMargin = margin;
			params.rightMargin = margin;
		}
		view.setLayoutParams(params);
		view.invalidate();
	}

	private ViewPropertyAnimator fadeIn(View view) {
		view.clearAnimation();
		view.setScaleX(0);
		view.setScaleY(0);
		view.setAlpha(0);
		// The listener is reset to null because a ViewPropertyAnimator keeps its listener for
		// later animations, and the listener set after fadeOut would otherwise fire again.
		return view.animate().scaleX(1).scaleY(1).alpha(1).setDuration(100).setInterpolator(new LinearOutSlowInInterpolator()).setListener(null);
	}

	private ViewPropertyAnimator fadeOut(View view) {
		view.clearAnimation();
		view.setScaleX(1);
		view.setScaleY(1);
		view.setAlpha(1);
		return view.animate().scaleX(0).scaleY(0).alpha(0).setDuration(100).setInterpolator(new FastOutLinearInInterpolator()).setListener(null);
	}

	public void clearArrow(){
		this.arrows.clear();
	}

	/**
	 * A null move is ignored; the list is sorted again on every add.
	 */
	public void addArrow(Move move, int color) {
		if(move != null){
			this.arrows.add(new Pair<Move,Integer>(move, color));
			Collections.sort(arrows, arrowsComparator);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		BoardDrawUtil.drawBoard(canvas, paint, 0, 0, size, style);
		BoardDrawUtil.drawSelect(canvas, paint, select, 0, 0, size, style);
		if (isMove) {
			BoardDrawUtil.drawScrollHint(canvas, paint, moveHint, 0, 0, size, style);
		}
		baseChessView.drawChessView(canvas, paint, size, style);
		if(style.isHasHint()){
			BoardDrawUtil.drawHint(canvas, paint, hints, 0, 0, size, style);
		}
		for(Pair<Move,Integer> arrow : arrows){
			BoardDrawUtil.drawMove(canvas, paint, arrow.first, 0, 0, size, arrow.second, style);
		}
		super.dispatchDraw(canvas);
	}
	
	@Override
	public void invalidate() {
		baseChessView.invalidate();
		moveChessView.invalidate();
		super.invalidate();
	}
	
	public void setOnBoardEventListener(OnBoardEventListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!enableTouch){
			return false;
		} else {
			if(event.getAction() == MotionEvent.ACTION_UP){
				onUp(event);
			}
			return gestureDetector.onTouchEvent(event);
		}
	}
	
	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	public void setOnSquareListener(OnSquareListener onSquareListener) {
		this.onSquareListener = onSquareListener;
	}

	/**
	 * A set onSquareListener replaces the built-in click handling entirely.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.e("MotionEvent", "onSingleTapUp");
		if(isEnableMove()){
			int sq = getSquare(e);
			if(sq != -1){
				if(onSquareListener == null){
					onSquareClick(sq);
				} else {
					onSquareListener.onSquareClick(sq);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.e("MotionEvent", "onScroll");
		// One finger drags a piece, two fingers pinch to resize, and three or more flip the board
		// once they move down more than a quarter of the width.
		if(e2.getPointerCount() == 1){
			if(isScale || isTurn || !isEnableMove()){
				// do nothing
			} else if(!isMove){
				if(onScrollStart(getSquare(e1))){
					isMove = true;
					onScrollMove(e2.getX() - e1.getX(), e2.getY() - e1.getY(), getSquare(e2));
				}
			} else {
				onScrollMove(e2.getX() - e1.getX(), e2.getY() - e1.getY(), getSquare(e2));
			}
		} else if(e2.getPointerCount() == 2){
			if(isMove || isTurn || !enableScale){
				// do nothing
			} else if(!isScale){
				isScale = true;
				boardLength = getWidth();
				pointerLength = (int) distance(e2.getX(1), e2.getY(1), e2.getX(0), e2.getY(0));
			} else {
				// The new side is the starting width plus the change in finger gap, kept between a
				// third of and the full screen width: on a 1080 px screen, 900 + (500 − 300) =
				// 1100 is cut to 1080.
				int length = (int) (boardLength + distance(e2.getX(1), e2.getY(1), e2.getX(0), e2.getY(0)) - pointerLength);
				length = Math.max(getResources().getDisplayMetrics().widthPixels / 3, Math.min(length, getResources().getDisplayMetrics().widthPixels));
				setBoardLength(length);
				invalidate();
			}
		} else {
			if(isMove || isScale || !enableTurn){
				// do nothing
			} else if((e2.getY() - e1.getY()) > (getWidth() / 4) && !isTurn){
				isTurn = true;
				setHost(!isHost());
				invalidate();
			}
		}

		return true;
	}

	/**
	 * Ends a drag only if moving is still allowed, and then clears every gesture mode for the next
	 * touch.
	 */
	public boolean onUp(MotionEvent e) {
		Log.e("MotionEvent", "onUp");
		if (isEnableMove() && isMove) {
			onScrollEnd(getSquare(e));
		}
		isMove = false;
		isScale = false;
		isTurn = false;
		return true;
	}

	private double distance(double x0, double y0, double x1, double y1) {
		return Math.pow((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0), 0.5);
	}

	public void setBoardLength(int length) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = length;
		params.height = length;
		setLayoutParams(params);
		if (listener != null) {
			listener.onScale(length);
		}
	}

	private int getSquare(MotionEvent e) {
		float frame = BoardDrawUtil.calFrame(size, style);
		float space = BoardDrawUtil.calSpace(size, style);
		// Outside the frame the floor goes negative, and the range check then gives -1. With a
		// frame of 20 and squares of 100, a touch at (275, 130) gives file 2 and rank 7 − 1 = 6,
		// so index 50; on a turned board it becomes 63 − 50 = 13.
		int x = (int) Math.floor((e.getX() - frame) / space);
		int y = 7 - (int) Math.floor((e.getY() - frame) / space);
		int index;
		if (x >= 0 && x < 8 && y >= 0 && y < 8) {
			index = x + y * 8;
			if(!style.isHost()){
				index = 63 - index;
			}
		} else {
			index = -1;
		}
		return index;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.e("MotionEvent", "onLongPress");
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.e("MotionEvent", "onFling");
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.e("MotionEvent", "onDown");
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Log.e("MotionEvent", "onShowPress");
	}
	
	public boolean isAnimate() {
		return isAnimate;
	}
	
	public boolean isEnableScale() {
		return enableScale;
	}

	public void setEnableScale(boolean enableScale) {
		this.enableScale = enableScale;
	}
	
	public boolean isEnableTurn() {
		return enableTurn;
	}

	public void setEnableTurn(boolean enableTurn) {
		this.enableTurn = enableTurn;
	}

	public boolean isEnableTouch() {
		return enableTouch;
	}

	public void setEnableTouch(boolean enableTouch) {
		this.enableTouch = enableTouch;
	}

	public void setStyle(BoardStyle style) {
		this.style = style;
		baseChessView.setStyle(style);
		moveChessView.setStyle(style);
	}
	
	public BoardStyle getStyle() {
		return style;
	}
	
	public boolean isHasHint() {
		return style.isHasHint();
	}

	public void setHasHint(boolean hasHint) {
		style.setHasHint(hasHint);
	}

	public boolean isHost(){
		return style.isHost();
	}

	/**
	 * Only the style and the listener are told; callers redraw themselves, as onScroll does.
	 */
	public void setHost(boolean host) {
		style.setHost(host);
		if (listener != null) {
			listener.onTurn(host);
		}
	}
	
	public boolean isRotate(){
		return style.isRotate();
	}

	public void setRotate(boolean rotate) {
		style.setRotate(rotate);
	}
	
	public boolean isHasNum() {
		return style.isHasNum();
	}

	public void setHasNum(boolean hasNum) {
		style.setHasNum(hasNum);
	}

	public boolean isHasFrame() {
		return style.isHasFrame();
	}

	public void setHasFrame(boolean hasFrame) {
		style.setHasFrame(hasFrame);
	}

	public ChessStyle getwChessStyle() {
		return style.getwChessStyle();
	}

	public void setwChessStyle(ChessStyle wChessStyle) {
		style.setwChessStyle(wChessStyle);
	}

	public ChessStyle getbChessStyle() {
		return style.getbChessStyle();
	}

	public void setbChessStyle(ChessStyle bChessStyle) {
		style.setbChessStyle(bChessStyle);
	}
	
	public int getwColor() {
		return style.getwColor();
	}

	public void setwColor(int wColor) {
		style.setwColor(wColor);
	}

	public int getbColor() {
		return style.getbColor();
	}

	public void setbColor(int bColor) {
		style.setbColor(bColor);
	}

	public int getwSelColor() {
		return style.getwSelColor();
	}

	public void setwSelColor(int wSelColor) {
		style.setwSelColor(wSelColor);
	}

	public int getbSelColor() {
		return style.getbSelColor();
	}

	public void setbSelColor(int bSelColor) {
		style.setbSelColor(bSelColor);
	}

}
