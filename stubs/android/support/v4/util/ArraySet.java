// A small stand-in for the support-library class of this name (no registry serves android.support
// here), written from the app's callers. The callers only add, remove, test and check for empty,
// so a plain hash set does the work.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
