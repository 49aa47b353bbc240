package com.peldaria.image;

/**
 * The Interface SimilarityScore.
 *
 * @param <R>
 *            the generic type
 */
public interface SimilarityScore<R> {

    /**
     * Apply.
     *
     * @param t
     *            the t
     * @param u
     *            the u
     * @return the r
     */
    R apply(CharSequence t, CharSequence u);
}
