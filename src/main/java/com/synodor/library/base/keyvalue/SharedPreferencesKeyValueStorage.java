/*
 * Implements KeyValueStorage over PrivateModeSharedPreferences, passing booleans, ints, longs and
 * strings straight through and encoding arrays as strings. Byte arrays are stored as hex text from
 * ByteUtil.LITTLE; int and long arrays are written as var-length values into a little-endian byte
 * buffer and then stored as hex through putByteArray; string arrays become JSON array text. Two
 * lazily created shared instances exist: one named "public", and a private one named "private"
 * plus an id that setPrivateInstance can repoint to another name in place.
 */
package com.synodor.library.base.keyvalue;

import android.content.Context;

import com.synodor.library.data.bytes.ByteUtil;
import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.data.bytes.WriteByteBuffer;
import com.synodor.library.util.ArrayUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedPreferencesKeyValueStorage implements KeyValueStorage {
    private PrivateModeSharedPreferences preferences;
    /**
     * Created on the first getPublicInstance call and never replaced.
     */
    private static KeyValueStorage publicInstance;
    private static KeyValueStorage privateInstance;

    public static KeyValueStorage getPublicInstance(Context context) {
        if (publicInstance == null) {
            publicInstance = new SharedPreferencesKeyValueStorage(context, "public");
        }
        return publicInstance;
    }

    public static KeyValueStorage getPrivateInstance(Context context) {
        if (privateInstance == null) {
            // "private" + 0 gives the name "private0", the same one setPrivateInstance(context, 0)
            // selects.
            privateInstance = new SharedPreferencesKeyValueStorage(context, "private" + 0);
        }
        return privateInstance;
    }

    /**
     * When the private instance already exists, only its underlying preferences name changes and
     * context is unused; callers holding the earlier reference see the new name too, because it is
     * the same object.
     */
    public static KeyValueStorage setPrivateInstance(Context context, int id) {
        if (privateInstance == null) {
            privateInstance = new SharedPreferencesKeyValueStorage(context, "private" + id);
        } else {
            ((SharedPreferencesKeyValueStorage) privateInstance).changeName("private" + id);
        }
        return privateInstance;
    }

    private SharedPreferencesKeyValueStorage(Context context, String name) {
        preferences = new PrivateModeSharedPreferences(context, name);
    }

    private void changeName(String name) {
        preferences.changeSharedPreferences(name);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        preferences.putBoolean(key, value);
    }

    @Override
    public byte[] getByteArray(String key, byte[] defValue) {
        // Only a key that exists is decoded, so an absent key returns the caller's default
        // unchanged, even when that default is null.
        if (preferences.contains(key)) {
            String str = preferences.getString(key, "");
            defValue = ByteUtil.LITTLE.hexString2Bytes(str);
        }
        return defValue;
    }

    @Override
    public void putByteArray(String key, byte[] value) {
        String str = ByteUtil.LITTLE.bytes2HexString(value);
        preferences.putString(key, str);
    }

    @Override
    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    @Override
    public void putInt(String key, int value) {
        preferences.putInt(key, value);
    }

    @Override
    public int[] getIntArray(String key, int[] defValue) {
        if (preferences.contains(key)) {
            // The EMPTY_BYTES default is never returned here, because contains already confirmed
            // the key.
            byte[] buffers = getByteArray(key, ArrayUtil.EMPTY_BYTES);
            ReadByteBuffer byteBuffer = ReadByteBuffer.little(buffers);
            // Reverses putIntArray: hex text to bytes, then little-endian var-length ints back
            // into an array.
            defValue = byteBuffer.readVarIntArray();
        }
        return defValue;
    }

    @Override
    public void putIntArray(String key, int[] value) {
        WriteByteBuffer byteBuffer = WriteByteBuffer.little();
        // Encodes the array into bytes, which putByteArray then stores as hex text under the same
        // key.
        byteBuffer.writeVarIntArray(value);
        putByteArray(key, byteBuffer.array());
    }

    @Override
    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    @Override
    public void putLong(String key, long value) {
        preferences.putLong(key, value);
    }

    @Override
    public long[] getLongArray(String key, long[] defValue) {
        if (preferences.contains(key)) {
            byte[] buffers = getByteArray(key, ArrayUtil.EMPTY_BYTES);
            ReadByteBuffer byteBuffer = ReadByteBuffer.little(buffers);
            // Reverses putLongArray with the same hex-then-var-length decoding used for ints.
            defValue = byteBuffer.readVarLongArray();
        }
        return defValue;
    }

    @Override
    public void putLongArray(String key, long[] value) {
        WriteByteBuffer byteBuffer = WriteByteBuffer.little();
        byteBuffer.writeVarLongArray(value);
        putByteArray(key, byteBuffer.array());
    }

    @Override
    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    @Override
    public void putString(String key, String value) {
        preferences.putString(key, value);
    }

    @Override
    public String[] getStringArray(String key, String[] defValue) {
        // On a JSONException the stack trace is printed and the default is returned instead of a
        // partial array.
        if (preferences.contains(key)) {
            try {
                JSONArray jsonArray = new JSONArray(preferences.getString(key, "[]"));
                String[] strs = new String[jsonArray.length()];
                for (int i = 0; i < strs.length; i++) {
                    strs[i] = jsonArray.getString(i);
                }
                defValue = strs;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    @Override
    public void putStringArray(String key, String[] value) {
        // For example, {"a", "b"} is stored as the text ["a","b"]; value must not be null, since
        // the loop dereferences it.
        JSONArray jsonArray = new JSONArray();
        for (String str : value) {
            jsonArray.put(str);
        }
        preferences.putString(key, jsonArray.toString());
    }

}
