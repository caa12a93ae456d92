/*
 * Callback contract through which PGN text asks its screen to go to a clicked node and supplies a
 * Context.
 */
package org.garlevel.tournament.activity.game;

import android.content.Context;

import com.synodor.chess.logic.GameNode;

public interface PgnScreenInterface {

    public void goNode(GameNode node);

    public Context getContext();
}
