/*
 * Copies primitive or object arrays into a caller's collection, and unboxes collections back into
 * exact-size arrays.
 */
package com.synodor.library.util;

import java.util.Collection;

public class CollectionUtil {
	
	public static Collection<Long> addAll(Collection<Long> collection, long[] items){
		// A null array adds nothing, and the same collection is returned so the call can be
		// chained.
		if(items != null){
			for (long item : items) {
				collection.add(item);
			}
		}
		return collection;
	}

	public static Collection<Integer> addAll(Collection<Integer> collection, int[] items){
		if(items != null){
			for (int item : items) {
				collection.add(item);
			}
		}
		return collection;
	}

	public static <T> Collection<T> addAll(Collection<T> collection, T[] items){
		if(items != null){
			for (T item : items) {
				collection.add(item);
			}
		}
		return collection;
	}

	public static String[] toArray(Collection<String> collection){
		// The array is sized to the collection, so toArray fills it and returns it rather than
		// allocating another.
		String[] array = new String[collection.size()];
		collection.toArray(array);
		return array;
	}

	public static int[] toIntArray(Collection<Integer> collection){
		int[] array = new int[collection.size()];
		int index = 0;
		// A null element throws NullPointerException when it is unboxed.
		for(int item : collection){
			array[index++] = item;
		}
		return array;
	}

	public static long[] toLongArray(Collection<Long> collection){
		long[] array = new long[collection.size()];
		int index = 0;
		for(long item : collection){
			array[index++] = item;
		}
		return array;
	}
}
