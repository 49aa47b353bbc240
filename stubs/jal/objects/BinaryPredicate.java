/*
 * Stand-in for the jal library's BinaryPredicate, which no reachable registry serves. OpenIMAJ's
 * keypoint matcher calls it; only the member that it calls is here.
 */
package jal.objects;

public interface BinaryPredicate {
    boolean apply(Object a, Object b);
}
