/*
 * Joins a slice of a string array.
 */
package com.velnelin.carelib.core.utils.internal;

public final class StringUtils {

    /**
     * Joins parts[start] up to, not including, parts[end] with the separator.
     */
    public static String join(String[] parts, String separator, int start, int end) {
        StringBuilder builder = new StringBuilder();
        // The separator goes only between parts, so parts {"a","b","c"} from 0 to 2 with "-" give
        // "a-b", and start equal to end gives "".
        for (int i = start; i < end; i++) {
            if (i > start) {
                builder.append(separator);
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }

    private StringUtils() {
    }
}
