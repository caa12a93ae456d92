/*
 * Fills a TreeSetOrderList built with ComparatorUtil.longReverseComparator from four batches of
 * longs, and after each put turns the list into text and passes it to L.e, so the merging of
 * overlapping sets can be followed batch by batch.
 */
package com.synodor.library.data;

import com.synodor.library.base.L;
import com.synodor.library.util.CollectionUtil;
import com.synodor.library.util.ComparatorUtil;

import java.util.ArrayList;

public class TestTreeSetOrderList {
	private static final long[] add0 = new long[]{5, 6, 4, 4,};
	private static final long[] add1 = new long[]{9, 8, 7, 8,};
	private static final long[] add2 = new long[]{0, 1, 5, 2,};
	private static final long[] add3 = new long[]{0, 7, 0, 10,};

	public static void test() {
		TreeSetOrderList<Long> list = new TreeSetOrderList<>(ComparatorUtil.longReverseComparator);
		list.put(CollectionUtil.addAll(new ArrayList<Long>(), add0));
		print(list);
		list.put(CollectionUtil.addAll(new ArrayList<Long>(), add1));
		print(list);
		list.put(CollectionUtil.addAll(new ArrayList<Long>(), add2));
		print(list);
		list.put(CollectionUtil.addAll(new ArrayList<Long>(), add3));
		print(list);
	}

	private static void print(TreeSetOrderList<Long> list) {
		StringBuffer stringBuffer = new StringBuffer();
		// Each set is wrapped as "< " and "> " with its elements space-separated in the set's own
		// iteration order; sets {5,6} then {9} give "< 5 6 > < 9 > ".
		for (int n = 0; n < list.size(); n++) {
			stringBuffer.append("< ");
			for (long gid : list.get(n)) {
				stringBuffer.append(gid).append(' ');
			}
			stringBuffer.append("> ");
		}
		L.e("TestTreeSetOrderList", stringBuffer.toString());
	}
}
