package com.MileLix;

public class ObjectUtils {

    /** Whether both are null or a equals b. */
    public static boolean equal(Object a, Object b) {
        // equal(null, null) is true; equal(null, x) with x non-null is false.
        return (a == null) ? b == null : a.equals(b);
    }
}
