/*
 * Owns the app's main SQLite database, with one table each for friends, games, events, clubs,
 * players, rounds, matches and results. Most tables hold an id, a tag and a data blob. Their query
 * methods fill a caller-supplied entry when a row with its id exists and otherwise leave it
 * untouched; save methods use replace, so a row with the same id is overwritten. Games keep one
 * column per field instead, and queryGame returns a new entry or null. Upgrades add the club table
 * below version 2 and the game variant column below version 3.
 */
package org.garlevel.tournament.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.garlevel.tournament.club.ClubEntry;
import org.garlevel.tournament.event.EventEntry;
import org.garlevel.tournament.event.MatchTable;
import org.garlevel.tournament.event.PlayerTable;
import org.garlevel.tournament.event.ResultTable;
import org.garlevel.tournament.event.RoundTable;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.FriendManager;
import org.garlevel.tournament.game.GameEntry;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE = "database";
    private static final String createFriend = "CREATE TABLE [friend] ([_id] INTEGER PRIMARY KEY, [_tag] INTEGER, [_data] BLOB, [_score] INTEGER)";
    private static final String createGame = "CREATE TABLE [game] ([_id] INTEGER PRIMARY KEY, [_time] INTEGER, [_wUid] INTEGER, [_add] INTEGER, [_wScore] INTEGER, [_bUid] INTEGER, [_bScore] INTEGER, [_pgn] BLOB, [_result] INTEGER, [_reason] INTEGER, [_variant] INTEGER)";
    private static final String createEvent = "CREATE TABLE [event] ([_id] INTEGER PRIMARY KEY, [_tag] INTEGER, [_data] BLOB)";
    private static final String createPlayer = "CREATE TABLE [player] ([_id] INTEGER PRIMARY KEY, [_tag] INTEGER, [_data] BLOB)";
    private static final String createRound = "CREATE TABLE [round] ([_id] INTEGER PRIMARY KEY, [_tag] INTEGER, [_data] BLOB)";
    private static final String createMatch = "CREATE TABLE [match] ([_id] INTEGER PRIMARY KEY, [_tag] INTEGER, [_data] BLOB)";
    private static final String createResult = "CREATE TABLE [result] ([_id] INTEGER PRIMARY KEY, [_tag] INTEGER, [_data] BLOB)";
    private static final String createClub = "CREATE TABLE [club] ([_id] INTEGER PRIMARY KEY, [_tag] INTEGER, [_data] BLOB)";
    private static DBHelper instance;

    public static DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context);
        }
        return instance;
    }

    private DBHelper(Context context) {
        // Version 3 must stay in step with onUpgrade. Fresh installs go straight to onCreate, so
        // onCreate has to build the newest schema, and every bump needs a matching upgrade step.
        super(context, DATABASE, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates all eight tables at once, already including the club table and the _variant
        // column.
        db.execSQL(createFriend);
        db.execSQL(createGame);
        db.execSQL(createEvent);
        db.execSQL(createPlayer);
        db.execSQL(createRound);
        db.execSQL(createMatch);
        db.execSQL(createResult);
        db.execSQL(createClub);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a version 1 database gets both the club table and the _variant column,
        // while a version 2 database gets only the column.
        if (oldVersion < 2) {
            db.execSQL(createClub);
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE game ADD _variant INTEGER");
        }
    }

    /**
     * Fills the tag, data and score only when a row exists; a missing row leaves the friend as the
     * caller passed it.
     */
    public void queryFriend(FriendEntry friend) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("friend", null, "_id = " + friend.getId(), null, null, null, null);
        if (cursor.moveToFirst()) {
            friend.setTag(cursor.getInt(cursor.getColumnIndex("_tag")));
            friend.setData(cursor.getBlob(cursor.getColumnIndex("_data")));
            friend.setScore(cursor.getInt(cursor.getColumnIndex("_score")));
        }
        cursor.close();
    }

    /**
     * Replace deletes any row with the same id and inserts this one, so every column is rewritten.
     */
    public void saveFriend(FriendEntry friend) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", friend.getId());
        cv.put("_tag", friend.getTag());
        cv.put("_data", friend.getData());
        cv.put("_score", friend.getScore());
        db.replace("friend", null, cv);
    }

    /**
     * Called by ClubManager on a cache miss; a club with no row keeps its constructed state.
     */
    public void queryClub(ClubEntry club) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("club", null, "_id = " + club.getId(), null, null, null, null);
        if (cursor.moveToFirst()) {
            club.setTag(cursor.getInt(cursor.getColumnIndex("_tag")));
            club.setData(cursor.getBlob(cursor.getColumnIndex("_data")));
        }
        cursor.close();
    }

    /**
     * Writes the whole record; ClubManager calls this only for clubs whose tag is positive.
     */
    public void saveClub(ClubEntry club) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", club.getId());
        cv.put("_tag", club.getTag());
        cv.put("_data", club.getData());
        db.replace("club", null, cv);
    }

    /**
     * Unlike the other query methods, this builds and returns a new entry, and returns null when
     * no row has this id.
     */
    public GameEntry queryGame(long id) {
        GameEntry game = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("game", null, "_id = " + id, null, null, null, null);
        if (cursor.moveToFirst()) {
            game = new GameEntry();
            game.setId(id);
            game.setVariant(cursor.getInt(cursor.getColumnIndex("_variant")));
            game.setTime(cursor.getInt(cursor.getColumnIndex("_time")));
            game.setAdd(cursor.getInt(cursor.getColumnIndex("_add")));
            game.setwUid(cursor.getInt(cursor.getColumnIndex("_wUid")));
            game.setwScore(cursor.getInt(cursor.getColumnIndex("_wScore")));
            game.setbUid(cursor.getInt(cursor.getColumnIndex("_bUid")));
            game.setbScore(cursor.getInt(cursor.getColumnIndex("_bScore")));
            game.setPgn(cursor.getBlob(cursor.getColumnIndex("_pgn")));
            game.setResult(cursor.getInt(cursor.getColumnIndex("_result")));
            game.setReason(cursor.getInt(cursor.getColumnIndex("_reason")));
        }
        cursor.close();
        return game;
    }

    /**
     * Every column, including _variant, is written on each save.
     */
    public void saveGame(GameEntry game) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", game.getId());
        cv.put("_variant", game.getVariant());
        cv.put("_time", game.getTime());
        cv.put("_add", game.getAdd());
        cv.put("_wUid", game.getwUid());
        cv.put("_wScore", game.getwScore());
        cv.put("_bUid", game.getbUid());
        cv.put("_bScore", game.getbScore());
        cv.put("_pgn", game.getPgn());
        cv.put("_result", game.getResult());
        cv.put("_reason", game.getReason());
        db.replace("game", null, cv);
    }

    /**
     * Copies the tag and blob into the event only if a row with its id exists.
     */
    public void queryEvent(EventEntry event) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("event", null, "_id = " + event.getId(), null, null, null, null);
        if (cursor.moveToFirst()) {
            event.setTag(cursor.getInt(cursor.getColumnIndex("_tag")));
            event.setData(cursor.getBlob(cursor.getColumnIndex("_data")));
        }
        cursor.close();
    }

    /**
     * Replace overwrites any stored event with the same id.
     */
    public void saveEvent(EventEntry event) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", event.getId());
        cv.put("_tag", event.getTag());
        cv.put("_data", event.getData());
        db.replace("event", null, cv);
    }

    /**
     * The blob is passed to setData together with the FriendManager; the other tables take the
     * blob alone.
     */
    public void queryPlayerTable(PlayerTable table, FriendManager manager) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("player", null, "_id = " + table.getId(), null, null, null, null);
        if (cursor.moveToFirst()) {
            table.setTag(cursor.getInt(cursor.getColumnIndex("_tag")));
            table.setData(cursor.getBlob(cursor.getColumnIndex("_data")), manager);
        }
        cursor.close();
    }

    /**
     * Replace overwrites the stored player table for this id.
     */
    public void savePlayerTable(PlayerTable table) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", table.getId());
        cv.put("_tag", table.getTag());
        cv.put("_data", table.getData());
        db.replace("player", null, cv);
    }

    /**
     * Fills the round table's tag and blob only when a row exists.
     */
    public void queryRoundTable(RoundTable table) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("round", null, "_id = " + table.getId(), null, null, null, null);
        if (cursor.moveToFirst()) {
            table.setTag(cursor.getInt(cursor.getColumnIndex("_tag")));
            table.setData(cursor.getBlob(cursor.getColumnIndex("_data")));
        }
        cursor.close();
    }

    /**
     * Replace overwrites the stored round table for this id.
     */
    public void saveRoundTable(RoundTable table) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", table.getId());
        cv.put("_tag", table.getTag());
        cv.put("_data", table.getData());
        db.replace("round", null, cv);
    }

    /**
     * Fills the result table's tag and blob only when a row exists.
     */
    public void queryResultTable(ResultTable table) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("result", null, "_id = " + table.getId(), null, null, null, null);
        if (cursor.moveToFirst()) {
            table.setTag(cursor.getInt(cursor.getColumnIndex("_tag")));
            table.setData(cursor.getBlob(cursor.getColumnIndex("_data")));
        }
        cursor.close();
    }

    /**
     * Replace overwrites the stored result table for this id.
     */
    public void saveResultTable(ResultTable table) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", table.getId());
        cv.put("_tag", table.getTag());
        cv.put("_data", table.getData());
        db.replace("result", null, cv);
    }

    /**
     * Fills the match table's tag and blob only when a row exists.
     */
    public void queryMatchTable(MatchTable table) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("match", null, "_id = " + table.getId(), null, null, null, null);
        if (cursor.moveToFirst()) {
            table.setTag(cursor.getInt(cursor.getColumnIndex("_tag")));
            table.setData(cursor.getBlob(cursor.getColumnIndex("_data")));
        }
        cursor.close();
    }

    /**
     * Replace overwrites the stored match table for this id.
     */
    public void saveMatchTable(MatchTable table) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", table.getId());
        cv.put("_tag", table.getTag());
        cv.put("_data", table.getData());
        db.replace("match", null, cv);
    }
}
