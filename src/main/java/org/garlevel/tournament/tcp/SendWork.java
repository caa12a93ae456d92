/*
 * Builds little-endian request payloads and hands each one to MainService as an Intent, tagged
 * with a one-byte command. Many request methods start their payload with a leading varint code,
 * then write their arguments in a fixed order before calling startService(cmd, data). The query
 * method routes refresh entries of five types to the matching query method. The single instance
 * keeps the Context from its first getInstance call and uses it to start and stop the service.
 */
package org.garlevel.tournament.tcp;

import android.content.Context;
import android.content.Intent;

import com.synodor.chess.logic.Move;
import com.synodor.library.data.bytes.WriteByteBuffer;
import com.synodor.library.net.refresh.RefreshEntry;
import com.synodor.library.net.refresh.RefreshSend;

import org.garlevel.tournament.club.ClubEntry;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.event.MatchTable;
import org.garlevel.tournament.event.RoundTable;
import org.garlevel.tournament.friend.FriendEntry;

public class SendWork implements RefreshSend{
    /**
     * Context used to build and start every Intent. It is the one passed to the first getInstance
     * call and is held for the life of the instance.
     */
    private Context context;
    private static SendWork instance;

    /**
     * The context argument is used only when the instance is first created; later calls return the
     * existing instance unchanged.
     */
    public static SendWork getInstance(Context context){
        if(instance == null) {
            instance = new SendWork(context);
        }
        return instance;
    }

    private SendWork(Context context){
        this.context = context;
    }

    /**
     * Key and token are read from the LoginManager at call time, so they must be set before this
     * runs. The three fixed varints come before them in the payload, which is sent under command
     * 1.
     */
    public void login(LoginManager loginManager) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(2);
        writer.writeVarInt(1);
        writer.writeVarInt(5);
        writer.writeString(loginManager.getKEY());
        writer.writeString(loginManager.getTOKEN());
        startService((byte) 1, writer.array());
    }

    /**
     * Dispatches on the runtime type of the entry, checking the types in the order written. An
     * entry of any other type is ignored, and nothing is sent for it.
     */
    @Override
    public void query(RefreshEntry refreshEntry) {
        if(refreshEntry instanceof FriendEntry){
            queryFriendInfo((FriendEntry)refreshEntry);
        } else if(refreshEntry instanceof ClubEntry){
            queryClubInfo((ClubEntry) refreshEntry);
        } else if(refreshEntry instanceof EventEntry){
            queryEventInfo((EventEntry)refreshEntry);
        } else if(refreshEntry instanceof MatchTable){
            queryMatchTableInfo((MatchTable)refreshEntry);
        } else if(refreshEntry instanceof RoundTable){
            queryRoundTableInfo((RoundTable)refreshEntry);
        }
    }

    /**
     * Sends command 8 with a null data extra rather than a byte array.
     */
    public void update(String version){
        startService((byte) 8);
    }

    /**
     * Command 8 is shared with getGID, both matchGame overloads, cancelReadyGame, joinGroup and
     * queryScore. Each of them starts its payload with a different leading varint, 0x91 here.
     */
    public void feedback(String feedback){
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x91);
        writer.writeString(feedback);
        startService((byte) 8, writer.array());
    }

    public void getGID(String env) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(2);
        writer.writeString(env);
        startService((byte) 8, writer.array());
    }

    /**
     * Unlike the command-4 and command-8 requests, this payload holds only the cookie string, with
     * no leading varint.
     */
    public void addListener(String cookie) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeString(cookie);
        startService((byte) 48, writer.array());
    }

    /**
     * Passes the array of a buffer with nothing written into it, whereas update passes null.
     */
    public void removeListener() {
        WriteByteBuffer writer = WriteByteBuffer.little();
        startService((byte) 49, writer.array());
    }

    public void matchGame(long matchId) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x97);
        writer.writeVarLong(matchId);
        startService((byte) 8, writer.array());
    }

    public void cancelReadyGame(long matchId) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x98);
        writer.writeVarLong(matchId);
        startService((byte) 8, writer.array());
    }

    /**
     * Uses the same layout as queryRoundTableInfo, a code followed by two varlongs, but takes the
     * round id and tag directly instead of reading them from a RoundTable.
     */
    public void queryPlayerTable(long roundId, long tag) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x6d);
        writer.writeVarLong(roundId);
        writer.writeVarLong(tag);
        startService((byte) 4, writer.array());
    }

    public void queryRoundTableInfo(RoundTable roundTable) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x6c);
        writer.writeVarLong(roundTable.getId());
        writer.writeVarLong(roundTable.getTag());
        startService((byte) 4, writer.array());
    }

    public void queryMatchTableInfo(MatchTable matchTable) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x6e);
        writer.writeVarLong(matchTable.getId());
        writer.writeVarLong(matchTable.getTag());
        startService((byte) 4, writer.array());
    }

    public void queryResultTable(long eventId, long tag) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x6f);
        writer.writeVarLong(eventId);
        writer.writeVarLong(tag);
        startService((byte) 4, writer.array());
    }

    public void queryEventState(long eventId, long tag) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x6b);
        writer.writeVarLong(eventId);
        writer.writeVarLong(tag);
        startService((byte) 4, writer.array());
    }

    /**
     * Club is written before tag, the reverse of the parameter order. Both are 32-bit varints,
     * while the other event queries write varlongs.
     */
    public void queryEventPublicList(int tag, int club) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x69);
        writer.writeVarInt(club);
        writer.writeVarInt(tag);
        startService((byte) 4, writer.array());
    }

    /**
     * This is the only request sent under command 5, and max comes before min in the payload. Its
     * code 0x64 is also used by queryFriendInfo, but that request goes under command 4.
     */
    public void queryEventPrivateList(long max, long min) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x64);
        writer.writeVarLong(max);
        writer.writeVarLong(min);
        startService((byte) 5, writer.array());
    }

    /**
     * The id is written as a varlong, while the tag is written as a 32-bit varint.
     */
    public void queryEventInfo(EventEntry eventEntry) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x6a);
        writer.writeVarLong(eventEntry.getId());
        writer.writeVarInt(eventEntry.getTag());
        startService((byte) 4, writer.array());
    }

    public void joinGroup(long gid, int channel) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x96);
        writer.writeVarLong(gid);
        writer.writeVarInt(channel);
        startService((byte) 8, writer.array());
    }

    public void queryFriendInfo(FriendEntry friend) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x64);
        writer.writeVarInt(friend.getId());
        writer.writeVarInt(friend.getTag());
        startService((byte) 4, writer.array());
    }

     /**
      * The fields go on the wire in this order: country, phone, club, name, idType, idCode, level.
      * Changing the order of the writes changes the payload layout. Command 64 is shared with
      * queryVerify and changeIcon, each using its own leading code.
      */
     public void submitVerify(String country, String phone, int club, String name, int idType, String idCode, int level) {
         WriteByteBuffer writer = WriteByteBuffer.little();
         writer.writeVarInt(0x69);
         writer.writeString(country);
         writer.writeString(phone);
         writer.writeVarInt(club);
         writer.writeString(name);
         writer.writeVarInt(idType);
         writer.writeString(idCode);
         writer.writeVarInt(level);
         startService((byte) 64, writer.array());
     }

     public void queryVerify(long tag) {
         WriteByteBuffer writer = WriteByteBuffer.little();
         writer.writeVarInt(0x6a);
         writer.writeVarLong(tag);
         startService((byte) 64, writer.array());
     }

     /**
      * The trailing 1 is a constant field; no icon data travels with this request.
      */
     public void changeIcon() {
         WriteByteBuffer writer = WriteByteBuffer.little();
         writer.writeVarInt(0x6b);
         writer.writeVarInt(1);
         startService((byte) 64, writer.array());
     }

    public void queryScore(int uid) {
         WriteByteBuffer writer = WriteByteBuffer.little();
         writer.writeVarInt(0xc9);
         writer.writeVarInt(uid);
         startService((byte) 8, writer.array());
     }

     /**
      * A constant 0 varint is always written after the uid.
      */
     public void queryUserClub(int uid) {
         WriteByteBuffer writer = WriteByteBuffer.little();
         writer.writeVarInt(0x98);
         writer.writeVarInt(uid);
         writer.writeVarInt(0);
         startService((byte) 4, writer.array());
     }

     /**
      * A zero varlong is always written after the game id as the second field.
      */
     public void queryGame(long gid) {
         WriteByteBuffer writer = WriteByteBuffer.little();
         writer.writeVarInt(0xc8);
         writer.writeVarLong(gid);
         writer.writeVarLong(0);
         startService((byte) 4, writer.array());
     }

     /**
      * The requests under commands 9 to 12 put the game id first, with no leading code before it.
      */
     public void enterGame(long gid) {
         WriteByteBuffer writer = WriteByteBuffer.little();
         writer.writeVarLong(gid);
         startService((byte) 9, writer.array());
     }

     /**
      * This overload carries no match id; it is told apart from matchGame(long) only by the code
      * 10001.
      */
     public void matchGame() {
         WriteByteBuffer writer = WriteByteBuffer.little();
         writer.writeVarInt(10001);
         startService((byte) 8, writer.array());
     }

     /**
      * Loading and resaving a game share command 11. The varint after the id is 0 here and 1 in
      * resaveGame.
      */
     public void loadGame(long gid) {
         WriteByteBuffer writer = WriteByteBuffer.little();
         writer.writeVarLong(gid);
         writer.writeVarInt(0);
         startService((byte) 11, writer.array());
     }

	/**
	 * lastGameTime is divided by 100 using integer division, so 12345 becomes 123. A null move is
	 * written as a zero short.
	 */
	public void resaveGame(long id, int force, int lastGameTime, int lastStep, Move move) {
		WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarLong(id);
        writer.writeVarInt(1);
        writer.writeVarInt(force);
		writer.writeVarInt(lastGameTime / 100);
        writer.writeVarInt(lastStep);
		writer.writeShort(move == null ? 0 : (short) move.getValue());
        startService((byte) 11, writer.array());
	}

    public void leaveGame(long gid) {
         WriteByteBuffer writer = WriteByteBuffer.little();
         writer.writeVarLong(gid);
         startService((byte) 10, writer.array());
     }

     /**
      * Every command-12 payload has the game id followed by an action varint: 0 here, 1 in
      * sendResign, 2 in sendDraw, 4 in sendTimeout and 5 in sendMessage. The move must not be
      * null, and getValue() is cast to short, which keeps only its low 16 bits.
      */
     public void sendMove(long gid, int step, int nGameTime, Move move) {
         WriteByteBuffer writer = WriteByteBuffer.little();
         writer.writeVarLong(gid);
         writer.writeVarInt(0);
         // Integer division truncates the time, so 999 becomes 9.
         writer.writeVarInt(nGameTime / 100);
         writer.writeVarInt(step);
         writer.writeShort((short)move.getValue());
         startService((byte) 12, writer.array());
     }

    public void sendResign(long gid){
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarLong(gid);
        writer.writeVarInt(1);
        startService((byte) 12, writer.array());
    }

     public void sendDraw(long gid, int type) {
         WriteByteBuffer writer = WriteByteBuffer.little();
         writer.writeVarLong(gid);
         writer.writeVarInt(2);
         writer.writeVarInt(type);
         startService((byte) 12, writer.array());
     }

    public void sendTimeout(long gid) {
         WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarLong(gid);
        writer.writeVarInt(4);
        startService((byte) 12, writer.array());
    }

    /**
     * The message type and user id are written before the text.
     */
    public void sendMessage(long gid, int type, int user, String str){
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarLong(gid);
        writer.writeVarInt(5);
        writer.writeVarInt(type);
        writer.writeVarInt(user);
        writer.writeString(str);
        startService((byte) 12, writer.array());
    }

    /**
     * Each command-66 request starts with its own varint: 1 for search, 2 for join, 3 for leave, 4
     * for setting a role and 170 for creating an event.
     */
    public void searchClub(String search) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(1);
        writer.writeString(search);
        startService((byte) 66, writer.array());
    }

    /**
     * Club info and member queries go under command 4 with codes 0x96 to 0x99, not under command
     * 66 like the other club requests.
     */
    public void queryClubInfo(ClubEntry clubEntry) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x96);
        writer.writeVarInt(clubEntry.getId());
        writer.writeVarInt(clubEntry.getTag());
        startService((byte) 4, writer.array());
    }

    /**
     * The page number is written as a 32-bit varint right after the club id.
     */
    public void queryClubMembers(ClubEntry clubEntry, int page) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x97);
        writer.writeVarInt(clubEntry.getId());
        writer.writeVarInt(page);
        startService((byte) 4, writer.array());
    }

    public void queryClubMemberRank(int cid, int uid) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(0x99);
        writer.writeVarInt(cid);
        writer.writeVarInt(uid);
        startService((byte) 4, writer.array());
    }

    public void joinClub(ClubEntry club){
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(2);
        writer.writeVarInt(club.getId());
        startService((byte) 66, writer.array());
    }

    /**
     * The member id follows the club id, so this request names the member to remove rather than
     * assuming the caller.
     */
    public void leaveClub(ClubEntry club, FriendEntry member) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(3);
        writer.writeVarInt(club.getId());
        writer.writeVarInt(member.getId());
        startService((byte) 66, writer.array());
    }

    public void setMemberRole(ClubEntry club, FriendEntry member, int role) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(4);
        writer.writeVarInt(club.getId());
        writer.writeVarInt(member.getId());
        writer.writeVarInt(role);
        startService((byte) 66, writer.array());
    }

    /**
     * Start, end and prepare values are divided by 1000 using integer division, so 90500 becomes
     * 90. Group data is written in two passes over the same list.
     */
    public void createEvent(EventEntry entry, ClubEntry club) {
        WriteByteBuffer writer = WriteByteBuffer.little();
        writer.writeVarInt(170);
        writer.writeVarLong(entry.getId());
        writer.writeVarInt(club.getId());
        writer.writeString(entry.getName());
        writer.writeString(entry.getDescription());
        writer.writeVarLong(entry.getStartTime() / 1000);
        writer.writeVarLong(entry.getEndTime() / 1000);
        writer.writeVarInt(entry.getPrepare() / 1000);
        // The group count is written once and applies to both passes below, so the list must keep
        // its size while the payload is built.
        writer.writeVarInt(entry.getGroups().size());
        for(EventEntry.Group group : entry.getGroups()){
            writer.writeString(group.getName());
            writer.writeVarInt(group.getPrice());
            writer.writeVarInt(group.getSex());
            writer.writeVarInt(group.getTime());
            writer.writeVarInt(group.getAdd());
            writer.writeVarInt(group.getMinBron());
            writer.writeVarInt(group.getMaxBron());
            writer.writeVarInt(group.getMinLevel());
            writer.writeVarInt(group.getMaxLevel());
            writer.writeVarInt(group.getMinScore());
            writer.writeVarInt(group.getMaxScore());
            writer.writeVarInt(group.getRounds().size());
            // Each round value is divided by 1000, in the same way as the event times.
            for(long round : group.getRounds()){
                writer.writeVarLong(round / 1000);
            }
        }
        // The second pass appends a variant and pairing for each group after all the first-pass
        // records, in the same order. The nth pair therefore belongs to the nth group written
        // above.
        for(EventEntry.Group group : entry.getGroups()){
            writer.writeVarInt(group.getVariant());
            writer.writeVarInt(group.getPairing());
        }
        startService((byte) 66, writer.array());
    }

    /**
     * Sends command -69, which is 0xBB read as an unsigned byte, with no payload.
     */
    public void startService(){
        startService((byte) -69);
    }

    public void startService(byte cmd) {
        startService(cmd, null);
    }

    /**
     * Every request passes through here. The command goes in the "id" extra and the payload, which
     * may be null, goes in "data". Context.startService creates MainService if it is not running
     * and delivers each Intent to the service's onStartCommand.
     */
    public void startService(byte cmd, byte[] data) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("id", cmd);
        intent.putExtra("data", data);
        context.startService(intent);
    }

    /**
     * Stops MainService through the same Context.
     */
    public void stopService(){
        Intent intent = new Intent(context, MainService.class);
        context.stopService(intent);
    }
}
