/*
 * Callbacks through which a game controller pushes the rule and players, board positions, both
 * clocks, animated moves, draw prompts and the final result to a display.
 */
package org.garlevel.tournament.game;

import com.synodor.chess.logic.Move;
import com.synodor.chess.logic.Position;
import com.synodor.chess.logic.Rule;

public interface GameGui
{
    void initGui(Rule rule, int host, int wUid, int bUid);

    void setPosition(Position pos);

    void updateTime(boolean whiteMove, int wTime, int bTime);

    void makeMove(Position prevPos, Move mv, Position nextPos);

    void showDrawRequest(int phase);

    void gameOver(int result, int reason);
}
