/*
 * Turns tournament match records into PGN files and opens them in ReadActivity. It also converts
 * move arrays to and from their packed byte form. When a match's PGN file is absent, createPgnFile
 * builds it from the GameEntry stored in the database, or else from one synthesized out of the
 * match state. It then writes the headers, moves and result through the chess library's Game. One
 * variant int runs through these paths: it packs a mode in its high 16 bits and a piece-removal
 * mask in the low 16. getVariantValue produces it and createStartPosition reads it.
 */
package org.garlevel.tournament.game;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.synodor.chess.logic.Game;
import com.synodor.chess.logic.GameResult;
import com.synodor.chess.logic.Move;
import com.synodor.chess.logic.Position;
import com.synodor.chess.logic.PositionBuilder;
import com.synodor.chess.logic.Rule;
import com.synodor.chess.logic.RuleBuilder;
import com.synodor.library.base.L;
import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.data.bytes.WriteByteBuffer;
import com.synodor.library.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garlevel.tournament.R;
import org.garlevel.tournament.activity.game.ReadActivity;
import org.garlevel.tournament.data.DBHelper;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.event.EventManager;
import org.garlevel.tournament.event.MatchEntry;
import org.garlevel.tournament.friend.FriendManager;
import org.garlevel.tournament.util.PgnFileUtil;

public class GameUtil {

    /**
     * Returns 0 when the game was opened, and also when the low nibble of the state is 0, where a
     * toast is shown instead. Returns 1 for nibble 1 without doing anything, and 2 when no PGN
     * file exists and none could be built. Example: state 0x23 has nibble 3, so the file is opened
     * or created, and the 0x20 bit plays no part here.
     */
    public static int openMatch(Activity activity, EventManager manager, MatchEntry matchEntry, boolean move) {
        int gameState = matchEntry.getState() & 0xf;
        if (gameState == 0) {
            Toast.makeText(activity, R.string.error_match_no_start, Toast.LENGTH_SHORT).show();
        } else if (gameState != 1) {
            File file = PgnFileUtil.getPGNFile(activity, String.valueOf(matchEntry.getId()));
            if (file.exists()) {
                ReadActivity.start(activity, FileUtil.readTextFile(file), move);
            } else {
                // The file is built at the same match-id path that the next line reads.
                if (!createPgnFile(activity,manager.getEvent(),manager.getGroup(),manager.getRoundTimes(), matchEntry)) {
                    return 2;
                }
                ReadActivity.start(activity, FileUtil.readTextFile(file), move);
            }
        } else {
            return 1;
        }
        return 0;
    }

    /**
     * Makes the same lookup as openMatch but skips the state check. If the file cannot be built,
     * nothing opens and the caller is not told.
     */
    public static void openGame(Activity activity, EventManager manager, MatchEntry matchEntry, boolean move) {
        File file = PgnFileUtil.getPGNFile(activity, String.valueOf(matchEntry.getId()));
        if (file.exists()) {
            ReadActivity.start(activity, FileUtil.readTextFile(file), move);
        } else {
            if (createPgnFile(activity, manager.getEvent(), manager.getGroup(), manager.getRoundTimes(), matchEntry)) {
                ReadActivity.start(activity, FileUtil.readTextFile(file), move);
            }
        }
    }

    /**
     * Returns false only when no game is stored under the match id and none can be synthesized
     * from the match.
     */
    public static boolean createPgnFile(Context context, EventEntry event, long gid, long[] times, MatchEntry matchEntry) {
        GameEntry gameEntry = DBHelper.getInstance(context).queryGame(matchEntry.getId());
        if (gameEntry == null) {
            gameEntry = createGameEntry(getGroup(event, gid), matchEntry);
            if (gameEntry == null) {
                return false;
            }
        }
        String eventTag = getEventTag(event, gid);
        String dateTag = getDateTag(event, times, matchEntry.getRound());
        String siteTag = context.getResources().getString(R.string.app_name);
        // MatchEntry rounds are zero-based but the PGN Round tag is one-based, so round 0 becomes
        // "1".
        String roundTag = String.valueOf(matchEntry.getRound() + 1);
        createPgnFile(context, eventTag, dateTag, siteTag, roundTag, gameEntry);
        return true;
    }


    private static void createPgnFile(Context context, String eventTag, String dateTag, String siteTag, String roundTag, GameEntry gameEntry) {
        L.e("GameEntry", gameEntry.toString());
        // A high half of 1 selects the pawn rule set, and createStartPosition reads the same half,
        // so the rule and the position stay paired.
        Rule rule = gameEntry.getVariant() >> 16 == 1 ? RuleBuilder.pawn : RuleBuilder.standard;
        Position startPosition = createStartPosition(gameEntry.getVariant());

        Game game = new Game(rule, startPosition, null, 0, 0);
        Map<String, String> headers = new HashMap<>();
        headers.put("Event", eventTag);
        headers.put("Date", dateTag);
        headers.put("Site", siteTag);
        headers.put("Round", roundTag);
        headers.put("White", getNameTag(context, gameEntry.getwUid()));
        headers.put("Black", getNameTag(context, gameEntry.getbUid()));
        // Ratings are written only when both are positive, so the pair is either complete or
        // absent.
        if (gameEntry.getwScore() > 0 && gameEntry.getbScore() > 0) {
            headers.put("WhiteElo", String.valueOf(gameEntry.getwScore()));
            headers.put("BlackElo", String.valueOf(gameEntry.getbScore()));
        }
        if (gameEntry.getTime() > 0) {
            // PGN gives seconds: time is in minutes, so time 5 with add 5 gives "300+5".
            headers.put("TimeControl", String.format("%d+%d", gameEntry.getTime() * 60, gameEntry.getAdd()));
        }
        headers.put("Termination", getTerminationTag(context, gameEntry.getResult(), gameEntry.getReason()));
        game.setHeaders(headers);
        // A null move list yields a header-only game; createGameEntry always supplies an empty
        // array instead.
        if (gameEntry.getMoves() != null) {
            for (Move move : gameEntry.getMoves()) {
                game.addMoveToGameTree(move);
            }
        }
        game.setResult(GameResult.valueOf(gameEntry.getResult()));
        File file = PgnFileUtil.getPGNFile(context, String.valueOf(gameEntry.getId()));
        FileUtil.writeTextFile(file, game.toPgn());
    }

    /**
     * Bits 0x10 and 0x20 of the state flag white and black as gone, and the low nibble gives the
     * outcome. Returns null only when both flags are set. Without a matching group, variant, time
     * and increment are never set.
     */
    private static GameEntry createGameEntry(EventEntry.Group group, MatchEntry matchEntry) {
        boolean whiteGone = (matchEntry.getState() & 0x10) != 0;
        boolean blackGone = (matchEntry.getState() & 0x20) != 0;
        int state = matchEntry.getState() & 0xf;
        if (whiteGone == blackGone && whiteGone) {
            return null;
        }
        GameEntry entry = new GameEntry();
        entry.setId(matchEntry.getId());
        if (group != null) {
            entry.setVariant(group.getVariant());
            entry.setTime(group.getTime());
            entry.setAdd(group.getAdd());
        }
        entry.setwUid(matchEntry.getWhite());
        entry.setbUid(matchEntry.getBlack());
        entry.setMoves(new Move[0]);
        // Nibbles 2, 3 and 4 map to results 1, 2 and 3; any other nibble, including 0 and 1, gives
        // 0.
        switch (state) {
            case 2:
                entry.setResult(1);
                break;
            case 3:
                entry.setResult(2);
                break;
            case 4:
                entry.setResult(3);
                break;
            default:
                entry.setResult(0);
                break;
        }
        // Reason 13 when both sides have a positive uid, otherwise 14; getTerminationTag words
        // these two reasons differently.
        if (entry.getwUid() > 0 && entry.getbUid() > 0) {
            entry.setReason(13);
        } else {
            entry.setReason(14);
        }
        return entry;
    }

    public static String getTerminationTag(Context context, int result, int reason) {
        String reasonStr;
        String[] reasons = context.getResources().getStringArray(R.array.game_result_reasons);
        // Out-of-range reasons fall back to entry 0, so every later branch indexes within bounds.
        if (reason < 0 || reason >= reasons.length) {
            reasonStr = reasons[0];
        } else if (reason == 1 || reason == 14) {
            reasonStr = new StringBuilder(context.getResources().getString(result != 1 ? R.string.black_player : R.string.white_player)).append(reasons[reason]).toString();
        } else if (reason > 1 && reason < 7) {
            reasonStr = new StringBuilder(context.getResources().getString(result != 1 ? R.string.white_player : R.string.black_player)).append(reasons[reason]).toString();
        } else if (reason == 13) {
            reasonStr = new StringBuilder(context.getResources().getString(result == 1 ? R.string.black_player : (result == 2 ? R.string.white_player : R.string.two_player))).append(reasons[reason]).toString();
        } else {
            reasonStr = reasons[reason];
        }
        return reasonStr;
    }

    private static String getEventTag(EventEntry event, long gid) {
        String name = event.getName();
        List<EventEntry.Group> groups = event.getGroups();
        // A single-group event, or a gid matching no group, keeps the plain event name.
        if (groups.size() > 1) {
            EventEntry.Group group = getGroup(event, gid);
            if (group != null) {
                name = name + " " + group.getName();
            }
        }

        return name;
    }

    private static EventEntry.Group getGroup(EventEntry event, long gid) {
        EventEntry.Group result = null;
        for (EventEntry.Group group : event.getGroups()) {
            if (group.getNo() == gid) {
                result = group;
                break;
            }
        }
        return result;
    }

    /**
     * Uses the round's own timestamp in milliseconds when times covers that index, else the event
     * start time.
     */
    private static String getDateTag(EventEntry event, long[] times, int round) {
        return times != null && round >= 0 && round < times.length ? DateFormat.format("yyyy.MM.dd", times[round]).toString() : DateFormat.format("yyyy.MM.dd", event.getStartTime()).toString();
    }

    private static String getNameTag(Context context, int uid) {
        // A uid of 0 or less gets the empty_round string; a positive uid must resolve to a friend,
        // because getFriend's result is dereferenced directly.
        return uid > 0 ? FriendManager.getInstance(context).getFriend(uid).getName() : context.getResources().getString(R.string.empty_round);
    }

    /**
     * Reads consecutive little-endian 16-bit move values. An odd trailing byte is ignored, so 5
     * bytes yield 2 moves.
     */
    public static Move[] pgn2Moves(byte[] pgn) {
        Move[] moves;
        if (pgn == null) {
            moves = new Move[0];
        } else {
            moves = new Move[pgn.length / 2];
            ReadByteBuffer readBT = ReadByteBuffer.little(pgn);
            for (int i = 0; i < moves.length; i++) {
                moves[i] = Move.create(readBT.readShort());
            }
        }
        return moves;
    }

    /**
     * Inverse of pgn2Moves: each move value is cut to its low 16 bits and written as 2 bytes.
     */
    public static byte[] moves2Pgn(Move[] moves) {
        byte[] pgn;
        if (moves == null) {
            pgn = new byte[0];
        } else {
            WriteByteBuffer writeBT = WriteByteBuffer.little();
            for (int i = 0; i < moves.length; i++) {
                writeBT.writeShort((short) moves[i].getValue());
            }
            pgn = writeBT.array();
        }
        return pgn;
    }

    // High 16 bits: variant mode; low 16 bits: bitmask of piece types removed from the start position.
    public static Position createStartPosition(int type) {
        int variant = type >>> 16;
        int pieces = type & 0xffff;
        Position startPosition = PositionBuilder.createStart();
        // Only mode 1 alters the standard start, clearing all four castling rights and removing
        // pieces.
        if (variant == 1) {
            startPosition.setA1Castle(-1);
            startPosition.setA8Castle(-1);
            startPosition.setH1Castle(-1);
            startPosition.setH8Castle(-1);
            // Bits 1 and 7 are always set and bits 6 and 12 always cleared. Example: 0x10082 keeps
            // the mask 0x82, so types 1 and 7 are removed; bit 0 and bits 13 to 15 are never read.
            pieces = (pieces | 0x82) & ~0x1040;
            for (int i = 1; i < 13; i++) {
                if (((1 << i) & pieces) != 0) {
                    startPosition.removePiecesByType(i);
                }
            }
        }
        return startPosition;
    }

    /**
     * An unmatched value returns 0, the same id that value 0 maps to.
     */
    public static int getVariantId(int value) {
        for (int i = 0; i < 17; i++) {
            if (getVariantValue(i) == value) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Ids 1 to 16 give mode 1 with bits 1 and 7, plus a subset of four masks, each setting a bit k
     * from 2 to 5 and bit k+6. Id 1 takes all four masks, ids 2 to 5 three, 6 to 11 two, 12 to 15
     * one and 16 none; any other id gives 0.
     */
    public static int getVariantValue(int id) {
        int value;
        switch (id) {
            case 1:
                value = 0x10000 | 0x82 | 0x104 | 0x208 | 0x410 | 0x820;
                break;
            case 2:
                value = 0x10000 | 0x82 | 0x104 | 0x410 | 0x820;
                break;
            case 3:
                value = 0x10000 | 0x82 | 0x104 | 0x208 | 0x410;
                break;
            case 4:
                value = 0x10000 | 0x82 | 0x104 | 0x208 | 0x820;
                break;
            case 5:
                value = 0x10000 | 0x82 | 0x208 | 0x410 | 0x820;
                break;
            case 6:
                value = 0x10000 | 0x82 | 0x104 | 0x410;
                break;
            case 7:
                value = 0x10000 | 0x82 | 0x104 | 0x820;
                break;
            case 8:
                value = 0x10000 | 0x82 | 0x410 | 0x820;
                break;
            case 9:
                value = 0x10000 | 0x82 | 0x104 | 0x208;
                break;
            case 10:
                value = 0x10000 | 0x82 | 0x208 | 0x410;
                break;
            case 11:
                value = 0x10000 | 0x82 | 0x208 | 0x820;
                break;
            case 12:
                value = 0x10000 | 0x82 | 0x104;
                break;
            case 13:
                value = 0x10000 | 0x82 | 0x410;
                break;
            case 14:
                value = 0x10000 | 0x82 | 0x820;
                break;
            case 15:
                value = 0x10000 | 0x82 | 0x208;
                break;
            case 16:
                value = 0x10000 | 0x82;
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }
}
