package com.elvivik.socsav.util;

import java.util.ArrayList;
import java.util.List;

public class ParcelableUtils {

    /**
     * Takes a list, and returns an array list. If the list is already an array list,
     * it just returns it, otherwise, a new array list is created, and the input list
     * is added to it.
     *
     * @param list List to be converted
     * @return Converted list
     */
    public static <T> ArrayList<T> toArrayList(List<T> list) {
        if (list == null) return null;
        // An ArrayList input is returned as is, so changes through the result reach the caller's
        // list.
        return list instanceof ArrayList ? (ArrayList<T>) list : new ArrayList<>(list);
    }
}
