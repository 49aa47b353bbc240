package com.peldaria.image;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;

/**
 * Jaro-Winkler similarity of two strings, 1.0 when they are equal.
 */
public class JaroWinklerDistance implements SimilarityScore<Double> {
    private final JaroWinklerSimilarity similarity = new JaroWinklerSimilarity();

    @Override
    public Double apply(CharSequence t, CharSequence u) {
        return similarity.apply(t, u);
    }
}
