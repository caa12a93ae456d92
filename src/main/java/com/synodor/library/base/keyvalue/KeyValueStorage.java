/*
 * Declares a typed key-value store with a get and put pair for booleans, ints, longs and strings,
 * and for arrays of bytes, ints, longs and strings. Each getter takes the value to return when the
 * caller wants a fallback.
 */
package com.synodor.library.base.keyvalue;

public interface KeyValueStorage {
    boolean getBoolean(String key, boolean defValue);

    void putBoolean(String key, boolean value);

    /**
     * Array types have no native form in the shared preferences used by
     * SharedPreferencesKeyValueStorage; that class encodes them as strings.
     */
    byte[] getByteArray(String key, byte[] defValue);

    void putByteArray(String key, byte[] value);

    int getInt(String key, int defValue);

    void putInt(String key, int value);

    int[] getIntArray(String key, int[] defValue);

    void putIntArray(String key, int[] value);

    long getLong(String key, long defValue);

    void putLong(String key, long value);

    long[] getLongArray(String key, long[] defValue);

    void putLongArray(String key, long[] value);

    String getString(String key, String defValue);

    void putString(String key, String value);

    String[] getStringArray(String key, String[] defValue);

    void putStringArray(String key, String[] value);

}
