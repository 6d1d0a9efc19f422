// Stand-in of the platform's array utilities.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    /** A copy of the array with the element appended. */
    public static <T> T[] add(T[] array, T element) {
        T[] r = Arrays.copyOf(array, array.length + 1);
        r[array.length] = element;
        return r;
    }
}
