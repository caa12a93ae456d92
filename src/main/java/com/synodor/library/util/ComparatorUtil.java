/*
 * Holds shared comparators: four order boxed Long and Integer values ascending or descending by
 * compareTo, and one orders strings through a Collator for the default locale.
 */
package com.synodor.library.util;

import java.util.Comparator;

/**
 * Natural and reverse orders of the boxed numbers, and the order of names.
 */
public class ComparatorUtil {
    public static final Comparator<Long> longComparator = new Comparator<Long>() {
        @Override
        public int compare(Long o1, Long o2) {
            // Both values are unboxed, so a null element throws NullPointerException.
            return o1.compareTo(o2);
        }
    };
    public static final Comparator<Long> longReverseComparator = new Comparator<Long>() {
        @Override
        public int compare(Long o1, Long o2) {
            // Swapping the operands reverses the order: 5 sorts before 3.
            return o2.compareTo(o1);
        }
    };
    public static final Comparator<Integer> intComparator = new Comparator<Integer>() {
        @Override
        public int compare(Integer o1, Integer o2) {
            return o1.compareTo(o2);
        }
    };
    public static final Comparator<Integer> intReverseComparator = new Comparator<Integer>() {
        @Override
        public int compare(Integer o1, Integer o2) {
            return o2.compareTo(o1);
        }
    };
    /** Names in the order of the default locale, Chinese names by their collation. */
    public static final Comparator<String> stringComparator = new Comparator<String>() {
        // Taken once, when the class loads, so a later change of the default locale does not
        // change this order.
        private final java.text.Collator collator = java.text.Collator.getInstance();

        @Override
        public int compare(String o1, String o2) {
            // Nulls compare as empty strings, so a null name and "" compare equal.
            return collator.compare(o1 == null ? "" : o1, o2 == null ? "" : o2);
        }
    };
}
