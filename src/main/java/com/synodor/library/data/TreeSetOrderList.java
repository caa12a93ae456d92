/*
 * Keeps a list of sorted sets whose ranges under one comparator stay in order and never overlap.
 * put merges new values with every stored set whose range they touch, then inserts the result in
 * its place.
 */
package com.synodor.library.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * 保存格式为List<TreeSet<T>>的数据结构,插入元素的过程中保持list中各项按比较器顺序有序(list中各TreeSet之间不能重叠)，
 * 可重叠的TreeSet合并。
 *
 */
public class TreeSetOrderList<T> {
	private List<TreeSet<T>> list;
	private Comparator<T> comparator;

	public TreeSetOrderList(Comparator<T> comparator) {
		list = new ArrayList<>();
		this.comparator = comparator;
	}

	public TreeSet<T> get(int position) {
		return list.get(position);
	}

	public void put(Collection<T> data) {
		if (data == null || data.isEmpty()) {
			return;
		}
		TreeSet<T> newTree = new TreeSet<>(comparator);//新的节点

		newTree.addAll(data);
		for (int n = list.size() - 1; n >= 0; n--) {
			TreeSet<T> tree = list.get(n);
			// E.g. with natural order, [{1,2},{5,6}] plus {2,3}: against {5,6} c is -1 and the
			// scan goes on; against {1,2} c is 0, so the two merge; {1,2,3} then lands at index 0.
			int c = compare(newTree, tree);
			if (c > 0) {//序号大的树
				list.add(n + 1, newTree);
				return;
			} else if (c == 0) {//重叠
				newTree.addAll(tree);
				list.remove(n);
			}
		}
		list.add(0, newTree);
	}

	/**
	 * Gives 1 if tree1 lies wholly after tree2, -1 if wholly before, else 0, so shared end values
	 * count as overlap. Both sets need an element for first and last, which the empty check in put
	 * ensures for stored sets.
	 */
	private int compare(TreeSet<T> tree1, TreeSet<T> tree2) {
		return comparator.compare(tree1.first(), tree2.last()) > 0 ? 1
				: comparator.compare(tree1.last(), tree2.first()) < 0 ? -1 : 0;
	}

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public void clear() {
		list.clear();
	}
}
