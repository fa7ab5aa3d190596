/*
 * Copies a list into a new ArrayList, keeping its order.
 */
package com.calbeto.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtil {
    public static <T> List<T> copy(final List<T> list) {
        return new ArrayList<T>(list);
    }
}
