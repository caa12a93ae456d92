/*
 * Builds the styled move-list text of a chess game from a stream of PGN tokens. processToken
 * appends each token to one SpannableStringBuilder while tracking line starts, variation depth and
 * paragraph indent. It turns each type-9 token into a bold clickable link that calls goNode on the
 * screen. The character range of each link is stored per GameNode, so setCurrent can highlight the
 * current move with one reused span. clear must be called before feeding another game; upToDate
 * becomes true only when token 11 arrives.
 */
package org.garlevel.tournament.activity.game;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.view.View;

import com.synodor.chess.logic.ChessUtil;
import com.synodor.chess.logic.GameNode;
import com.synodor.chess.logic.PgnToken;
import com.synodor.library.util.ContextUtil;
import com.synodor.library.view.text.RoundedBackgroundSpan;

import java.util.HashMap;

import org.garlevel.tournament.R;

public class PgnScreenText implements PgnToken.PgnTokenReceiver {
    SpannableStringBuilder sb = new SpannableStringBuilder();
    /**
     * Starts at 11, the same code that ends the text, so the first token is handled as if it
     * follows a finished text.
     */
    int prevType = 11;
    int nestLevel = 0;
    /**
     * True while nothing is written on the current line; newLine does nothing while it holds.
     */
    boolean col0 = true;
    GameNode currNode = null;
    int currPos = 0;
    /**
     * Largest start offset of any move link written so far.
     */
    int endPos = 0;
    boolean upToDate = false;
    /**
     * paraStart and paraIndent describe the paragraph in progress; newLine turns them into a
     * leading-margin span.
     */
    int paraStart = 0;
    int paraIndent = 0;
    /**
     * Set by a closing parenthesis so the line break waits for the next token that is not another
     * 7, which keeps runs of ')' on one line.
     */
    boolean pendingNewLine = false;
    /**
     * Maps each node to the half-open range of its move link text.
     */
    HashMap<GameNode, NodeInfo> nodeToCharPos = new HashMap<GameNode, NodeInfo>();
    PgnScreenInterface pgnScreen;
    /**
     * Only supplies a colour; each comment gets a new span because one span object can mark only
     * one range.
     */
    ForegroundColorSpan commentSpan;
    /**
     * Shared highlight span: setting it again moves it, so at most one move is highlighted.
     */
    RoundedBackgroundSpan currentSpan;

    public PgnScreenText(PgnScreenInterface activity) {
        pgnScreen = activity;
        commentSpan = new ForegroundColorSpan(
                pgnScreen.getContext().getResources().getColor(android.R.color.secondary_text_light));

        currentSpan = new RoundedBackgroundSpan(
                pgnScreen.getContext(),
                ContextUtil.getColor(pgnScreen.getContext(), R.attr.colorPrimary),
                pgnScreen.getContext().getResources().getColor(R.color.white));
    }


    public final SpannableStringBuilder getSpannableData() {
        return sb;
    }

    public final int getCurrPos() {
        return currPos;
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    private final void newLine() {
        newLine(false);
    }

    private final void newLine(boolean eof) {
        if (!col0) {
            int paraEnd = sb.length();
            // The indent is 8 dp per level; for example, paraIndent 2 at density 2.0 gives 32 px.
            int indent = (int)(paraIndent*8*pgnScreen.getContext().getResources().getDisplayMetrics().density);

            sb.setSpan(new LeadingMarginSpan.Standard(indent), paraStart, paraEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // No trailing newline at the end of the text.
            if (!eof) sb.append('\n');
            paraStart = sb.length();
            // The next paragraph takes the indent of the current nesting depth.
            paraIndent = nestLevel;
        }
        col0 = true;
    }

    public void processToken(GameNode node, int token, String tokenStr) {
        // After a 5 token, which already wrote "]\n", the paragraph is closed unless a 4 follows
        // directly; col0 is forced false so newLine does not skip it.
        if (prevType == 5 && token != 4) {
            col0 = false;
            newLine();
        }
        if (pendingNewLine && token != 7) {
            newLine();
            pendingNewLine = false;
        }

        // token holds the PgnToken type code
        switch (token) {
            case 0:
                sb.append(" \"");
                sb.append(tokenStr);
                sb.append('"');
                break;
            case 1:
                if (prevType != 6 &&
                        prevType != 5 && !col0)
                    sb.append(' ');
                sb.append(tokenStr);
                col0 = false;
                break;
            case 2:
                sb.append('.');
                col0 = false;
                break;
            case 3:
                sb.append(" *");
                col0 = false;
                break;
            case 4:
                sb.append('[');
                col0 = false;
                break;
            case 5:
                sb.append("]\n");
                col0 = false;
                break;
            case 6:
                nestLevel++;
                // At a line start the newLine below does nothing, so the open paragraph's indent
                // is raised here instead.
                if (col0) paraIndent++;
                newLine();
                sb.append('(');
                col0 = false;
                break;
            case 7:
                sb.append(')');
                nestLevel--;
                pendingNewLine = true;
                break;
            case 8:
                sb.append(ChessUtil.nag2Str(Integer.parseInt(tokenStr)));
                col0 = false;
                break;
            case 9:
                if (prevType != 5 &&
                        prevType != 4 && !col0)
                    sb.append(' ');
                int start = sb.length();
                sb.append(tokenStr);
                int end = sb.length();
                nodeToCharPos.put(node, new NodeInfo(start, end));
                sb.setSpan(new MoveLink(node), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (endPos < start) endPos = start;
                col0 = false;
                break;
            case 10:
                if (prevType != 5) {
                    if (nestLevel == 0) {
                        // At top level a comment gets its own paragraph one level deep: nestLevel
                        // is raised only around newLine so paraIndent becomes 1, then restored.
                        nestLevel++;
                        newLine();
                        nestLevel--;
                    } else if (prevType != 6 && !col0)
                        sb.append(' ');
                }
                start = sb.length();
                // Runs of whitespace collapse to single spaces before the comment is coloured.
                sb.append(tokenStr.replaceAll("[ \t\r\n]+", " ").trim());
                end = sb.length();
                sb.setSpan(new ForegroundColorSpan(commentSpan.getForegroundColor()),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                col0 = false;
                if (nestLevel == 0) {
                    // Text after a top-level comment starts a new paragraph at indent 0.
                    newLine();
                }
                break;
            case 11:
                // Closes the last paragraph without a trailing newline and marks the text
                // complete.
                newLine(true);
                upToDate = true;
                break;
            case 12:
                sb.append(tokenStr);
                break;
            case 13:
                sb.append(' ');
                sb.append(tokenStr);
                break;
        }

        prevType = token;
    }

    /**
     * Resets every field to its start value so the same object can format another game; the two
     * style spans are kept.
     */
    public void clear() {
        sb.clear();
        prevType = 11;
        nestLevel = 0;
        col0 = true;
        currNode = null;
        currPos = 0;
        endPos = 0;
        nodeToCharPos.clear();
        paraStart = 0;
        paraIndent = 0;
        pendingNewLine = false;
        upToDate = false;
    }

    public void setCurrent(GameNode node) {
        // Highlight the node, or its parent if the node itself has no text position
        sb.removeSpan(currentSpan);

        NodeInfo ni = nodeToCharPos.get(node);
        // For example, a node with no link of its own falls back to its parent's range; if neither
        // has one, currPos becomes 0.
        if (ni == null && node != null && node.getParent() != null) {
            ni = nodeToCharPos.get((node.getParent()));
        }
        if (ni != null) {
            sb.setSpan(currentSpan,
                    ni.start, ni.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Gives the caller the offset of the highlighted move.
            currPos = ni.start;
        } else {
            currPos = 0;
        }

        currNode = node;
    }

    /**
     * Link span for one move; a click with a non-null node asks the screen to go to that node.
     */
    private final class MoveLink extends ClickableSpan {
        private GameNode node;

        MoveLink(GameNode n) {
            node = n;
        }

        @Override
        public void onClick(View widget) {
            if (node != null) {
                pgnScreen.goNode(node);
            }
        }

        /**
         * Bold only: not calling super leaves out the default link colour and underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setFakeBoldText(true);
        }
    }

    /**
     * Half-open character range [start, end) of a move in sb.
     */
    private static class NodeInfo {
        int start, end;

        NodeInfo(int s, int e) {
            start = s;
            end = e;
        }
    }
}
