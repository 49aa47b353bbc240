/*
 * Stand-in for the jal library's Sorting, which no reachable registry serves. OpenIMAJ's keypoint
 * matcher calls partial_sort; only that member is here.
 */
package jal.objects;

import java.util.Arrays;

public class Sorting {
    /**
     * Leaves the smallest elements of [first, last), in order, in [first, middle). This sorts the
     * whole range, which meets that contract.
     */
    public static void partial_sort(Object[] a, int first, int middle, int last, BinaryPredicate less) {
        Arrays.sort(a, first, last, (x, y) -> less.apply(x, y) ? -1 : (less.apply(y, x) ? 1 : 0));
    }
}
