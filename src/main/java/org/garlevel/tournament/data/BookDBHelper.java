/*
 * Gives read access to a bundled city database: the asset copy of book.db replaces the local
 * database file, and queries turn city ids into display text or AreaEntry lists. install copies
 * the asset only when the stored marker differs from 4 and then records 4, so the copy runs again
 * only if that constant changes. The SQLiteOpenHelper schema version is separate from that marker.
 * onCreate makes an empty citys table only when no file exists yet, and importDatabase then
 * overwrites that file.
 */
package org.garlevel.tournament.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.synodor.library.base.keyvalue.KeyValueStorage;
import com.synodor.library.base.keyvalue.SharedPreferencesKeyValueStorage;
import com.synodor.library.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.R;

public class BookDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE = "book.db";
    private static final String createCitys = "CREATE TABLE [citys] ([_id] INTEGER PRIMARY KEY, [_city] VARCHAR, [_province_id] INTEGER, [_province_name] VARCHAR)";
    private static BookDBHelper instance;

    private Context context;

    private BookDBHelper(Context context) {
        // Schema version 3 applies to SQLiteOpenHelper only and is not linked to the
        // BOOK_DB_VERSION marker that install checks.
        super(context, DATABASE, null, 3);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createCitys);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The marker is written only after the copy returns, so if the copy throws, the next call
     * tries again.
     */
    public void install() {
        KeyValueStorage keyValue = SharedPreferencesKeyValueStorage.getPublicInstance(context);
        if (keyValue.getInt("BOOK_DB_VERSION", -1) != 4) {
            importDatabase();
            keyValue.putInt("BOOK_DB_VERSION", 4);
        }
    }

    public void importDatabase() {
        // The database is opened just to get its file path. Opening creates the file first, which
        // the asset copy then overwrites; it is closed before, so that no open connection mixes
        // its own pages with the copied file.
        String path = getReadableDatabase().getPath();
        close();
        FileUtil.CopyAssets(context, DATABASE, path);
    }

    /**
     * Opens the database to get its path, then copies the file under the same name into the root
     * of external storage.
     */
    public void exportDatabase() {
        FileUtil.copyFile(
                new File(getReadableDatabase().getPath()),
                new File(Environment.getExternalStorageDirectory().getPath(), DATABASE)
        );
    }

    /**
     * Starts from the localized country name. If the id exists and its province name equals its
     * city name, the result is that name plus the city; otherwise it is "province city" with no
     * country. Example: province A and city A give the country name, a space and A; province A and
     * city B give "A B". An unknown id returns the country name alone.
     */
    public String queryCity(int id) {
        String text;
        text = context.getString(R.string.china);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("citys", null, "_id = " + id, null, null, null, null);
        if (cursor.moveToFirst()) {
            String _city = cursor.getString(cursor.getColumnIndex("_city"));
            String _province = cursor.getString(cursor.getColumnIndex("_province_name"));
            if (_province.equals(_city)) {
                text += " " + _city;
            } else {
                text = _province + " " + _city;
            }
        }
        cursor.close();
        return text;
    }

    public List<AreaEntry> queryCitys() {
        // 350 is only the starting capacity; every row is read, in the order the query returns
        // them.
        List<AreaEntry> list = new ArrayList<>(350);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("citys", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            AreaEntry area = new AreaEntry();
            area.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            area.setCity(cursor.getString(cursor.getColumnIndex("_city")));
            area.setProvinceId(cursor.getInt(cursor.getColumnIndex("_province_id")));
            area.setProvinceName(cursor.getString(cursor.getColumnIndex("_province_name")));
            list.add(area);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns count(*) for the named table, or 0 if the cursor has no row.
     */
    public int queryCount(String table) {
        int count = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from " + table, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    public static BookDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BookDBHelper(context);
        }
        return instance;
    }
}
