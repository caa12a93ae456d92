/*
 * Checks that the key-value storage writes through to preferences files. The public instance
 * stores into a file named "public" and keeps byte arrays intact. setPrivateInstance re-points one
 * shared private instance to a per-user file, so a value written for one user id does not show for
 * another.
 */
package com.synodor.library.base.keyvalue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.garlevel.tournament.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesKeyValueStorageTest {

    @Test
    public void valuesLastAndPrivateFilesAreKeptApart() throws Exception {
        // Clears the static singletons first, so the instances are built for this run instead of
        // being carried over from an earlier test.
        AppHost.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        KeyValueStorage pub = SharedPreferencesKeyValueStorage.getPublicInstance(context);
        pub.putString("PHONE", "13800000000");
        pub.putByteArray("BYTES", new byte[]{1, -2, 3});
        // Reading through a separate PrivateModeSharedPreferences named "public" shows the value
        // reached the file itself.
        assertEquals("13800000000", new PrivateModeSharedPreferences(context, "public").getString("PHONE", null));
        assertArrayEquals(new byte[]{1, -2, 3}, pub.getByteArray("BYTES", null));

        KeyValueStorage user1 = SharedPreferencesKeyValueStorage.setPrivateInstance(context, 1);
        user1.putLong("LAST", 42L);
        KeyValueStorage user2 = SharedPreferencesKeyValueStorage.setPrivateInstance(context, 2);
        assertEquals(-1L, user2.getLong("LAST", -1L));
        // The instance is re-pointed, so a reference taken before follows the switch.
        assertEquals(-1L, user1.getLong("LAST", -1L));
        user2.putLong("LAST", 7L);
        // Switching back to user 1 shows 42 again, while user 2's 7 stays in the file named
        // "private2".
        SharedPreferencesKeyValueStorage.setPrivateInstance(context, 1);
        assertEquals(42L, SharedPreferencesKeyValueStorage.getPrivateInstance(context).getLong("LAST", -1L));
        assertEquals(7L, new PrivateModeSharedPreferences(context, "private2").getLong("LAST", -1L));
    }
}
