/*
 * Returns a byte array's length, treating null as zero.
 */
package com.torsazo.util;

import com.torsazo.android.common.utils.Logger;

public class ByteArrays extends Logger {
    public static int lengthOf(byte[] array) {
        return array == null ? 0 : array.length;
    }
}
