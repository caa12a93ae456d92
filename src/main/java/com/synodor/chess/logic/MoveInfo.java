package com.synodor.chess.logic;

/**
 * A move as read from SAN: the moving piece (with its colour), the promotion piece (0 for none),
 * and the squares' files and ranks, -1 where the text leaves them open.
 */
class MoveInfo
{
	int piece;
	int promPiece;
	int fromX = -1, fromY = -1, toX = -1, toY = -1;
}
