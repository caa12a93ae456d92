/*
 * Checks that RefreshManager keeps forwarding entries to its RefreshSend after onDestroy. The stub
 * sender records each query call. An entry refreshed after destroy still arrives, as the second
 * recorded call.
 */
package com.synodor.library.net.refresh;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshManagerTest {

	/**
	 * Every entry in this test answers needReturn with true.
	 */
	private static class Entry extends RefreshEntry {
		@Override
		public boolean needReturn() {
			return true;
		}
	}

	@Test
	public void anEntryQueuedAfterDestroyIsQueried() {
		final List<RefreshEntry> queried = new ArrayList<RefreshEntry>();
		RefreshManager manager = new RefreshManager(new RefreshSend() {
			@Override
			public void query(RefreshEntry entity) {
				queried.add(entity);
			}
		});
		manager.refresh(new Entry());
		manager.onDestroy();
		Entry entry = new Entry();
		manager.refresh(entry);
		assertEquals(2, queried.size());
		assertEquals(entry, queried.get(1));
	}
}
