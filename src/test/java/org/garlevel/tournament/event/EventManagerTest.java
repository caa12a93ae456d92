/*
 * Builds an event's info as a little-endian byte blob and hands it to the EventManager singleton
 * as entry 102. It then checks that initState with the group id 1021 finds that event and reads
 * its group's pairing. Event 50 is known to the manager only by its id, so initState must pass
 * over an event whose info has not arrived.
 */
package org.garlevel.tournament.event;

import static org.junit.Assert.assertEquals;

import com.synodor.library.data.bytes.WriteByteBuffer;

import org.garlevel.tournament.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    @Test
    public void theCurrentGroupIsFoundPastEventsNotLoadedYet() throws Exception {
        AppHost.freshProcess();
        EventManager manager = EventManager.getInstance(RuntimeEnvironment.getApplication());
        // Known only by its id so far, as the event lists leave an event until its info arrives.
        manager.getEvent(50);
        // 1021 is written here as well as passed to initState below; this shared value is what
        // links the call to event 102.
        WriteByteBuffer blob = WriteByteBuffer.little().writeString("俱乐部月赛").writeString("").writeVarLong(1L)
                .writeVarLong(2L).writeVarInt(600).writeVarInt(1).writeVarLong(1021).writeString("成人组")
                .writeVarInt(0).writeVarInt(15).writeVarInt(10).writeVarInt(3);
        for (int n = 0; n < 6; n++) {
            blob.writeVarInt(-1);
        }
        blob.writeVarInt(0).writeVarInt(0).writeVarInt(1);
        EventEntry loaded = new EventEntry();
        loaded.setId(102);
        loaded.setTag(1);
        loaded.setData(blob.array());
        manager.setEventInfo(loaded);

        manager.initState(1021);
        // Event 102 is the one found, not event 50, whose info never arrived.
        assertEquals(102, manager.getEvent().getId());
        assertEquals(1, manager.getGroupEntry().getPairing());
    }
}
