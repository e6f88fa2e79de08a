/*
 * Returns a list's size, with null counted as empty.
 */
package com.fensatec.utils;

import java.util.List;

public class ListUtils {
	public static <V> int getSize(List<V> list) {
		return list == null ? 0 : list.size();
	}
}
