/*
 * Decodes server replies from a ReadByteBuffer and hands the results to the friend, club, event,
 * game and login managers, to DBHelper, to local broadcasts and to toasts. Each public entry point
 * reads a leading command code and passes the same buffer to a private handler. Because the buffer
 * is consumed in order, every handler must read the fields in the exact order and width the server
 * writes them, including values it throws away. Many cached records share one layout: an id, a
 * tag, then a payload only when the tag is positive. Some handlers send follow-up queries through
 * SendWork, and the replies to those queries come back through this class.
 */
package org.garlevel.tournament.tcp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.synodor.chess.logic.Move;
import com.synodor.library.base.BroadcastManager;
import com.synodor.library.base.L;
import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.dialog.SimpleDialogBuilder;
import com.synodor.library.net.refresh.RefreshManager;
import com.synodor.library.util.ContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.garlevel.tournament.R;
import org.garlevel.tournament.club.ClubEntry;
import org.garlevel.tournament.club.ClubManager;
import org.garlevel.tournament.club.MemberEntry;
import org.garlevel.tournament.data.DBHelper;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.event.EventManager;
import org.garlevel.tournament.event.JoinEntry;
import org.garlevel.tournament.event.MatchTable;
import org.garlevel.tournament.event.PlayerTable;
import org.garlevel.tournament.event.ResultTable;
import org.garlevel.tournament.event.RoundTable;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.FriendManager;
import org.garlevel.tournament.game.GameEntry;
import org.garlevel.tournament.game.GameManager;
import org.garlevel.tournament.game.GameUtil;

public class ReceiveWork {

    /**
     * Lazily created shared instance; the Context given on the first getInstance call is the one
     * kept for the life of the process.
     */
    private static ReceiveWork instance;

    /**
     * Used for toasts and for reaching SendWork and DBHelper; the manager fields below are fetched
     * once, in the constructor.
     */
    private Context context;
    private BroadcastManager broadcastManager;
    private FriendManager friendManager;
    private ClubManager clubManager;
    private EventManager eventManager;
    private GameManager gameManager;
    private LoginManager loginManager;

    /**
     * Not synchronized, so the first call should come from a single thread. Later calls ignore
     * their context argument and return the instance built by the first call.
     */
    public static ReceiveWork getInstance(Context context) {
        if (instance == null) {
            instance = new ReceiveWork(context);
        }
        return instance;
    }

    private ReceiveWork(Context context) {
        this.context = context;
        loginManager = LoginManager.getInstance(context);
        broadcastManager = BroadcastManager.getInstance(context);

        friendManager = FriendManager.getInstance(context);
        clubManager = ClubManager.getInstance(context);
        eventManager = EventManager.getInstance(context);
        gameManager = GameManager.getInstance(context);
    }

    /**
     * Reads exactly four values in order and passes them to setSECRET. It then starts the login
     * request, so the login reply is handled by login(buffer) below.
     */
    public void start(ReadByteBuffer readBuffer) {
        loginManager.setSECRET(readBuffer.read(), readBuffer.read(),
                readBuffer.read(), readBuffer.read());
        loginManager.login();
    }

    /**
     * A uid of 0 marks a failed login, and only in that case do an error code and an error string
     * follow in the buffer.
     */
    public void login(ReadByteBuffer buffer) {
        int uid = buffer.readVarInt();
        if (uid == 0) {
            Intent intent = new Intent("LOGIN");
            intent.putExtra("result", false);
            intent.putExtra("errCode", buffer.readVarInt());
            intent.putExtra("errStr", buffer.readString());
            broadcastManager.sendLocalBroadcast(intent);
        } else {
            // The uid is stored before anything else so that later handlers comparing ids with
            // loginManager.getUID(), such as receiveFriendInfo and receiveJoinClub, recognise the
            // logged-in user.
            loginManager.setUID(uid);
            FriendEntry user = friendManager.showFriend(uid);
            // Requests each club listed on the user's own friend entry before the success
            // broadcast goes out.
            for (int cid : user.getClubs()) {
                clubManager.showClub(cid);
            }
            Intent intent = new Intent("LOGIN");
            intent.putExtra("result", true);
            broadcastManager.sendLocalBroadcast(intent);
        }
    }

    /**
     * Starts or stops the refresh cycle tied to SendWork. The connect flag is set before the
     * broadcast so receivers read the new state.
     */
    public void onConnect(boolean status) {
        if (status) {
            RefreshManager.getInstance(SendWork.getInstance(context)).start();
        } else {
            RefreshManager.getInstance(SendWork.getInstance(context)).stop();
        }
        broadcastManager.setConnect(status);
        broadcastManager.sendLocalConnectBroadcast();
    }

    /**
     * Stops the service first, then offers two choices: the first button restarts the service and
     * the second broadcasts EXIT_APP. The dialog is built on ContextUtil.context rather than the
     * stored context.
     */
    public void otherLogin() {
        SendWork.getInstance(context).stopService();
        SimpleDialogBuilder.createAskDialog(ContextUtil.context, "提醒",
                "同一账号在另一台设备上登录", "重新登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SendWork.getInstance(context).startService();
                    }
                }, "退出登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        broadcastManager.sendLocalBroadcast("EXIT_APP");
                    }
                });
    }

    /**
     * The version code, name, url and detail are read in this fixed order.
     */
    public void update(ReadByteBuffer buffer) {
        loginManager.setVersionCode(buffer.readVarInt());
        loginManager.setVersionName(buffer.readString());
        loginManager.setVersionUrl(buffer.readString());
        loginManager.setVersionDetail(buffer.readString());
    }

    /**
     * General notifications. The code is logged, then dispatched; codes with no case consume
     * nothing more from the buffer.
     */
    public void client(ReadByteBuffer buffer) {
        int command = buffer.readVarInt();
        L.e(this, "command " + command);
        switch (command) {
            case 0: {
                // When the count is positive, one game id follows and is passed to reconnect. With
                // a count of 0 nothing more is read.
                int length = buffer.readVarInt();
                if (length > 0) {
                    gameManager.reconnect(buffer.readVarLong());
                }
            } break;
            case 2:
                receiveGID(buffer);
                break;
            case 0x96:
                receiveJoin(buffer);
                break;
            case 0x97:
                receiveReadyGame(buffer);
                break;
            case 0x98:
                receiveCancelReadyGame(buffer);
                break;
            // A second code selects which state to refresh. Sub-code 0 carries a game id and match
            // state, 1 carries a game id, round and round state, and 2 carries no fields.
            case 0x99: {
                int cmd = buffer.readVarInt();
                if (cmd == 0) {
                    long gid = buffer.readVarLong();
                    int state = buffer.readVarInt();
                    eventManager.refreshMatchState(gid, state);
                } else if (cmd == 1) {
                    long gid = buffer.readVarLong();
                    int round = buffer.readVarInt();
                    int roundState = buffer.readVarInt();
                    eventManager.refreshRoundState(gid, round, roundState);
                } else if (cmd == 2) {
                    eventManager.refreshGroupState();
                }
            } break;
            // Two varints are read, and their order of evaluation (left to right) decides which
            // one becomes the first argument to setScore.
            case 0xc9:
                friendManager.setScore(buffer.readVarInt(),
                        buffer.readVarInt());
                break;
        }
    }

    /**
     * Forwards a game id and its tag string so the requester can match the reply to its request.
     */
    private void receiveGID(ReadByteBuffer buffer) {
        Intent intent = new Intent("GID");
        intent.putExtra("gid", buffer.readVarLong());
        intent.putExtra("tag", buffer.readString());
        broadcastManager.sendLocalBroadcast(intent);
    }

    /**
     * Replies to cached-record queries. Each case reads the rest of the record; an unknown code
     * leaves the buffer unread.
     */
    public void cacheData(ReadByteBuffer buffer) {
        switch (buffer.readVarInt()) {
            case 100:
                receiveFriendInfo(buffer);
                break;
            case 105:
                receiveEventPublicList(buffer);
                break;
            case 106:
                receiveEventInfo(buffer);
                break;
            case 107:
                receiveEventState(buffer);
                break;
            case 108:
                receiveRoundTable(buffer);
                break;
            case 109:
                receivePlayerTable(buffer);
                break;
            case 110:
                receiveMatchTable(buffer);
                break;
            case 111:
                receiveResultTable(buffer);
                break;
            case 0x96:
                receiveClubInfo(buffer);
                break;
            case 0x97:
                receiveMembers(buffer);
                break;
            case 0x98:
                receiveUserClub(buffer);
                break;
            case 0x99:
                receiveClubMemberRank(buffer);
                break;
            case 200:
                receiveGame(buffer);
                break;
        }
    }

    /**
     * The cid is read only to advance past it. Only a positive tag produces a broadcast carrying
     * the raw bytes, and any other tag sends nothing.
     */
    private void receiveClubMemberRank(ReadByteBuffer buffer) {
        int cid = buffer.readVarInt();
        int tag = buffer.readVarInt();
        if (tag > 0) {
            Intent intent = new Intent("CLUB_MEMBER_RANK");
            intent.putExtra("tag", tag);
            intent.putExtra("data", buffer.readBytes());
            broadcastManager.sendLocalBroadcast(intent);
        }
    }

    /**
     * Only code 100, the user's joined-event list, is handled here.
     */
    public void cacheQuery(ReadByteBuffer buffer) {
        switch (buffer.readVarInt()) {
            case 100:
                receiveEventPrivateList(buffer);
                break;
        }
    }

    /**
     * Case 105 forwards the submit result code and text. Case 107 carries no fields and re-queries
     * the logged-in user's friend info, which returns through cacheData code 100 to
     * receiveFriendInfo.
     */
    public void db(ReadByteBuffer buffer) {
        switch (buffer.readVarInt()) {
            case 105:
                Intent intent = new Intent("SUBMIT_VERIFY");
                intent.putExtra("retCode", buffer.readVarInt());
                intent.putExtra("retStr", buffer.readString());
                broadcastManager.sendLocalBroadcast(intent);
                break;
            case 106:
                receiveVerifyInfo(buffer);
                break;
            case 107:
                FriendEntry user = friendManager.getFriend(
                        loginManager.getUID());
                SendWork.getInstance(context).queryFriendInfo(user);
                break;
        }
    }

    /**
     * Stores the raw club-membership bytes for this uid with their tag. It then looks the friend
     * up again just to log it.
     */
    private void receiveUserClub(ReadByteBuffer buffer) {
        int uid = buffer.readVarInt();
        int tag = buffer.readVarInt();
        friendManager.setUserClub(uid, tag, buffer.readBytes());
        L.e(this, friendManager.getFriend(uid).toString());
    }

    /**
     * The event id is read but not used. Only a negative result code shows the server's text; zero
     * or positive codes pass silently.
     */
    private void receiveReadyGame(ReadByteBuffer buffer) {
        long eid = buffer.readVarLong();
        int ret_id = buffer.readVarInt();
        String ret_str = buffer.readString();
        if (ret_id < 0) {
            Toast.makeText(context, ret_str, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same layout and handling as receiveReadyGame: only a negative result code is shown to the
     * user.
     */
    private void receiveCancelReadyGame(ReadByteBuffer buffer) {
        long eid = buffer.readVarLong();
        int ret_id = buffer.readVarInt();
        String ret_str = buffer.readString();
        if (ret_id < 0) {
            Toast.makeText(context, ret_str, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike the match and round tables, a result table is handed to the event manager only when
     * its tag is positive. Otherwise nothing is stored.
     */
    private void receiveResultTable(ReadByteBuffer buffer) {
        ResultTable table = new ResultTable();
        table.setId(buffer.readVarLong());
        table.setTag(buffer.readVarLong());
        if (table.getTag() > 0) {
            table.setData(buffer.readBytes());
            eventManager.setResultTable(table);
        }
    }

    /**
     * The table is handed on whatever the tag, so a tag of 0 or below reaches setMatchTableInfo
     * with only its id and tag set.
     */
    private void receiveMatchTable(ReadByteBuffer buffer) {
        MatchTable table = new MatchTable();
        table.setId(buffer.readVarLong());
        table.setTag(buffer.readVarLong());
        if (table.getTag() > 0) {
            table.setData(buffer.readBytes());
        }
        eventManager.setMatchTableInfo(table);
    }

    /**
     * Data is parsed with the friend manager's help and saved through DBHelper, not passed to the
     * event manager. A non-positive tag saves nothing.
     */
    private void receivePlayerTable(ReadByteBuffer buffer) {
        PlayerTable table = new PlayerTable();
        table.setId(buffer.readVarLong());
        table.setTag(buffer.readVarLong());
        // Kept where DBHelper.queryPlayerTable reads it.
        if (table.getTag() > 0) {
            table.setData(buffer.readBytes(), friendManager);
            DBHelper.getInstance(context).savePlayerTable(table);
        }
    }

    /**
     * Handled like the match table: it is always passed on, and data is attached only for a
     * positive tag.
     */
    private void receiveRoundTable(ReadByteBuffer buffer) {
        RoundTable table = new RoundTable();
        table.setId(buffer.readVarLong());
        table.setTag(buffer.readVarLong());
        if (table.getTag() > 0) {
            table.setData(buffer.readBytes());
        }
        eventManager.setRoundTableInfo(table);
    }

    /**
     * A positive tag carries round, state and data. A tag of exactly -1 passes on the bare id and
     * tag. Any other tag, such as 0 or -2, is dropped.
     */
    public void receiveEventState(ReadByteBuffer buffer) {
        MatchTable table = new MatchTable();
        table.setId(buffer.readVarLong());
        table.setTag(buffer.readVarLong());
        if (table.getTag() > 0) {
            table.setRound(buffer.readVarInt());
            table.setState(buffer.readVarInt());
            table.setData(buffer.readBytes());
            eventManager.setState(table);
        } else if (table.getTag() == -1){
            eventManager.setState(table);
        }
    }

    public void receiveEventPublicList(ReadByteBuffer buffer) {
        int club = buffer.readVarInt();
        int tag = buffer.readVarInt();
        L.e(this, club + " - " +tag);
        // The payload is present only when the tag is positive. Otherwise null is passed, so
        // receivePublicList must accept a null payload.
        eventManager.receivePublicList(club, tag, tag > 0
                ? buffer.readBytes() : null);
    }

    /**
     * The first long is the user id. The second is read and discarded to stay aligned, then a
     * count of entries follows.
     */
    private void receiveEventPrivateList(ReadByteBuffer buffer) {
        long uid = buffer.readVarLong();
        buffer.readVarLong();
        int length = buffer.readVarInt();
        List<JoinEntry> list = new ArrayList<>();
        // Each entry is three varlongs, game id then event id then group id. A count of 0 still
        // delivers an empty list.
        for (int n=0; n<length; n++) {
            JoinEntry join = new JoinEntry();
            join.setGid(buffer.readVarLong());
            join.setEvent(buffer.readVarLong());
            join.setGroup(buffer.readVarLong());
            L.e(this, join.toString());
            list.add(join);
        }
        eventManager.receivePrivateList(uid, list);
    }

    /**
     * The tag here is a varint, not a varlong as in the table records. The event is stored whether
     * or not data followed.
     */
    public void receiveEventInfo(ReadByteBuffer buffer) {
        EventEntry event = new EventEntry();
        event.setId(buffer.readVarLong());
        event.setTag(buffer.readVarInt());
        if (event.getTag() > 0) {
            event.setData(buffer.readBytes());
        }
        eventManager.setEventInfo(event);
    }

    /**
     * Forwards the server's string unchanged to CHARGE listeners.
     */
    public void charge(ReadByteBuffer buffer) {
        Intent intent = new Intent("CHARGE");
        intent.putExtra("data", buffer.readString());
        broadcastManager.sendLocalBroadcast(intent);
    }

    private void receiveJoin(ReadByteBuffer buffer) {
        long eid = buffer.readVarLong();
        int ret_id = buffer.readVarInt();
        String ret_str = buffer.readString();
        // A code of 0 means the join succeeded: the private list is re-queried with true and a
        // fixed success text is shown. Negative codes show the server's text, and positive codes
        // do nothing.
        if (ret_id == 0) {
            eventManager.queryEventPrivateList(true);
            Toast.makeText(context, R.string.join_success, Toast
                    .LENGTH_SHORT).show();
        } else if (ret_id < 0) {
            Toast.makeText(context, ret_str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The entry is stored even when its tag carries no data. When it is the logged-in user's own
     * entry, their club membership is requested, and that reply arrives through cacheData code
     * 0x98 at receiveUserClub.
     */
    private void receiveFriendInfo(ReadByteBuffer buffer) {
        FriendEntry friend = new FriendEntry();
        friend.setId(buffer.readVarInt());
        friend.setTag(buffer.readVarInt());
        if (friend.getTag() > 0) {
            friend.setData(buffer.readBytes());
        }
        friendManager.setFriend(friend);
        if (friend.getId() == loginManager.getUID()) {
            SendWork.getInstance(context).queryUserClub(loginManager
                    .getUID());
        }
        L.e(this, friend.toString());
    }

    /**
     * Unlike the other tagged records, the data bytes are read whatever the tag value.
     */
    public void receiveVerifyInfo(ReadByteBuffer buffer) {
        Intent intent = new Intent("VERIFY_INFO");
        intent.putExtra("tag", buffer.readVarLong());
        intent.putExtra("data", buffer.readBytes());
        broadcastManager.sendLocalBroadcast(intent);
    }

    /**
     * Replies to club actions. Codes with no case leave the rest of the buffer unread.
     */
    public void club(ReadByteBuffer buffer) {
        switch (buffer.readVarInt()) {
            case 1:
                receiveClubSearch(buffer);
                break;
            case 2:
                receiveJoinClub(buffer);
                break;
            case 3:
                receiveLeaveClub(buffer);
                break;
            case 4:
                receiveMemberRole(buffer);
                break;
            case 0xaa:
                receiveCreateEvent(buffer);
                break;
        }
    }

    /**
     * Stored whether or not a payload followed; data is attached only for a positive tag.
     */
    private void receiveClubInfo(ReadByteBuffer buffer) {
        ClubEntry club = new ClubEntry();
        club.setId(buffer.readVarInt());
        club.setTag(buffer.readVarInt());
        if (club.getTag() > 0) {
            club.setData(buffer.readBytes());
        }
        clubManager.setClub(club);
    }

    private void receiveClubSearch(ReadByteBuffer buffer) {
        // The array is sized by the count read first, so a count of 0 broadcasts an empty array.
        int[] clubs = new int[buffer.readVarInt()];
        for (int n=0; n<clubs.length; n++) {
            clubs[n] = buffer.readVarInt();
        }
        L.e(this, Arrays.toString(clubs));
        Intent intent = new Intent("SEARCH_CLUB");
        intent.putExtra("clubs", clubs);
        broadcastManager.sendLocalBroadcast(intent);
    }

    /**
     * A non-positive tag consumes nothing further and leaves the members unchanged. Each member is
     * a uid, resolved through friendManager.getFriend, followed by a role.
     */
    private void receiveMembers(ReadByteBuffer buffer) {
        int cid = buffer.readVarInt();
        int tag = buffer.readVarInt();
        if (tag > 0) {
            int length = buffer.readVarInt();
            List<MemberEntry> list = new ArrayList<>();
            for (int n=0; n<length; n++) {
                MemberEntry member = new MemberEntry();
                FriendEntry friend = friendManager.getFriend(
                        buffer.readVarInt());
                member.setFriend(friend);
                member.setRole(buffer.readVarInt());
                list.add(member);
            }
            L.e(this, list.toString());
            clubManager.setMembers(cid, tag, list);
        }
    }

    /**
     * Success is signalled only by the exact string "succ"; any other string is shown to the user
     * as the failure message.
     */
    private void receiveJoinClub(ReadByteBuffer buffer) {
        int cid = buffer.readVarInt();
        int uid = buffer.readVarInt();
        String ret = buffer.readString();
        if (ret.equals("succ")) {
            clubManager.joinClub(cid, friendManager.getFriend(uid));
            // Any user's join updates the club, but only the logged-in user's own join refreshes
            // their club list and broadcasts success.
            if (uid == loginManager.getUID()) {
                SendWork.getInstance(context).queryUserClub(uid);
                broadcastManager.sendLocalBroadcast(new Intent("JOIN_CLUB")
                        .putExtra("result", true));
            }
        } else {
            // The failure broadcast is sent whatever the uid, unlike the success broadcast.
            Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();
            broadcastManager.sendLocalBroadcast(new Intent("JOIN_CLUB")
                    .putExtra("result", false));
        }
    }

    /**
     * Follows the same "succ" rule as receiveJoinClub, except that a failure only shows a toast
     * and sends no broadcast.
     */
    private void receiveLeaveClub(ReadByteBuffer buffer) {
        int cid = buffer.readVarInt();
        int uid = buffer.readVarInt();
        String ret = buffer.readString();
        if (ret.equals("succ")) {
            clubManager.leaveClub(cid, friendManager.getFriend(uid));
            if (uid == loginManager.getUID()) {
                SendWork.getInstance(context).queryUserClub(uid);
                broadcastManager.sendLocalBroadcast("LEAVE_CLUB");
            }
        } else {
            Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the role is updated, and the club list is re-queried only when the changed member
     * is the logged-in user.
     */
    private void receiveMemberRole(ReadByteBuffer buffer) {
        int cid = buffer.readVarInt();
        int uid = buffer.readVarInt();
        int role = buffer.readVarInt();
        String ret = buffer.readString();
        if (ret.equals("succ")) {
            clubManager.setClubRole(cid, uid, role);
            if (uid == loginManager.getUID()) {
                SendWork.getInstance(context).queryUserClub(uid);
            }
        } else {
            Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The result string is forwarded raw along with the game and club ids. The broadcast goes out
     * on success or failure alike.
     */
    private void receiveCreateEvent(ReadByteBuffer buffer) {
        long gid = buffer.readVarLong();
        int cid = buffer.readVarInt();
        String result = buffer.readString();
        Intent intent = new Intent("CREATE_EVENT");
        intent.putExtra("gid", gid);
        intent.putExtra("cid", cid);
        intent.putExtra("result", result);
        broadcastManager.sendLocalBroadcast(intent);
        L.e(this, gid + result + cid);
    }

    /**
     * A non-positive tag reads nothing more and stores nothing. The variant comes last here,
     * whereas loadGame reads it first.
     */
    private void receiveGame(ReadByteBuffer buffer) {
        GameEntry entry = new GameEntry();
        entry.setId(buffer.readVarLong());
        int tag = buffer.readVarInt();
        if (tag > 0) {
            entry.setTime(buffer.readVarInt());
            entry.setAdd(buffer.readVarInt());
            entry.setResult(buffer.readVarInt());
            entry.setReason(buffer.readVarInt());
            // Read and discarded so the uid and score fields that follow stay aligned.
            buffer.readVarInt();
            entry.setwUid(buffer.readVarInt());
            entry.setwScore(buffer.readVarInt());
            entry.setbUid(buffer.readVarInt());
            entry.setbScore(buffer.readVarInt());
            // The count read is doubled to get a byte length: a value of 40 reads 80 bytes of move
            // data.
            int length = buffer.readVarInt() * 2;
            entry.setPgn(buffer.readBytes(length));
            entry.setVariant(buffer.readVarInt());
            L.e("GameEntry", entry.toString());
            DBHelper.getInstance(context).saveGame(entry);
            broadcastManager.sendLocalBroadcast(new Intent("GAME")
                    .putExtra("game", entry.getId()));
        }

    }


    /**
     * Reads only a game id and asks the game manager to load that game.
     */
    public void enterGame(ReadByteBuffer buffer) {
        long gid = buffer.readVarLong();
        gameManager.loadGame(gid);
    }

    /**
     * Type 0 carries a full game and type 1 carries only the player's own state and the moves from
     * a given index. Any other type reads nothing more.
     */
    public void loadGame(ReadByteBuffer buffer) {
        long gid = buffer.readVarLong();
        int type = buffer.readVarInt();
        if (type == 0) {
            GameEntry entry = new GameEntry();
            entry.setId(gid);
            entry.setVariant(buffer.readVarInt());
            entry.setTime(buffer.readVarInt());
            entry.setAdd(buffer.readVarInt());
            int tag = buffer.readVarInt();
            int host = buffer.readVarInt();
            // Discarded value; it keeps the white player fields that follow aligned.
            buffer.readVarInt();
            entry.setwUid(buffer.readVarInt());
            entry.setwScore(buffer.readVarInt());
            // The value read is scaled by 100 before use, so 600 on the wire becomes 60000.
            int wTime = buffer.readVarInt() * 100;   // white time remain
            entry.setbUid(buffer.readVarInt());
            entry.setbScore(buffer.readVarInt());
            int bTime = buffer.readVarInt() * 100;   // black time remain
            int length = buffer.readVarInt() * 2;
            entry.setPgn(buffer.readBytes(length));
            gameManager.loadGame(entry, tag, host, wTime, bTime);
        } else if (type == 1) {
            // The moves are decoded from the doubled byte length by GameUtil.pgn2Moves before
            // being handed to receiveResaveGame.
            int tag = buffer.readVarInt();
            int remainTime = buffer.readVarInt() * 100; // my time remain
            int index = buffer.readVarInt();
            int length = buffer.readVarInt() * 2;
            Move[] moves = GameUtil.pgn2Moves(buffer.readBytes(length));
            gameManager.receiveResaveGame(gid, tag, remainTime, index, moves);
        }
    }

    /**
     * A game id comes first, then a code: 0 is a move, 5 is a chat message and 10 is a game
     * result. Other codes are ignored.
     */
    public void playGame(ReadByteBuffer buffer) {
        long gid = buffer.readVarLong();
        switch (buffer.readVarInt()) {
            case 0: {
                // Time is scaled by 100 as in loadGame, and the move itself is a single two-byte
                // short.
                int time = buffer.readVarInt() * 100;
                int index = buffer.readVarInt();
                Move move = Move.create(buffer.readShort());
                gameManager.receiveMove(gid, index, time, move);
            } break;
            case 5: {
                int uid = buffer.readVarInt();
                int mid = buffer.readVarInt();
                String msg = buffer.readString();
                gameManager.receiveMessage(gid, uid, mid, msg);
            } break;
            case 10: {
                int result = buffer.readVarInt();
                int reason = buffer.readVarInt();
                gameManager.receiveGameResult(gid, result, reason);
            } break;
        }
    }

    /**
     * Only the friend, event and game managers are released here; the club and login managers and
     * the shared instance are left as they are.
     */
    public void onDestroy() {
        friendManager.onDestroy();
        eventManager.onDestroy();
        gameManager.onDestroy();
    }
}
