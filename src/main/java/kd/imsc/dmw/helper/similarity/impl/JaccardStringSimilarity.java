/*
 * Scores two character sequences by the Jaccard index of their distinct Unicode code point sets,
 * through one shared instance.
 */
package kd.imsc.dmw.helper.similarity.impl;

import java.util.HashSet;
import java.util.Set;

import kd.imsc.dmw.helper.similarity.IStringSimilarity;

/**
 * Jaccard 相似度：两个字符串的字符集合的交集大小除以并集大小，取值 0 到 1，相同字符串为 1。
 */
public class JaccardStringSimilarity implements IStringSimilarity {

    public static final JaccardStringSimilarity INSTANCE = new JaccardStringSimilarity();

    private JaccardStringSimilarity() {
    }

    @Override
    public double calcStrSimilarity(CharSequence a, CharSequence b) {
        Set<Integer> setA = toCharSet(a);
        Set<Integer> setB = toCharSet(b);
        Set<Integer> union = new HashSet<>(setA);
        union.addAll(setB);
        // Both inputs null or empty give an empty union, so this returns 1 instead of dividing by
        // zero.
        if (union.isEmpty()) {
            return 1d;
        }
        // setA is created per call, so it is narrowed in place to the intersection; "ab" vs "bc"
        // gives {b} over {a,b,c}, so 1/3.
        setA.retainAll(setB);
        return (double) setA.size() / union.size();
    }

    private static Set<Integer> toCharSet(CharSequence s) {
        Set<Integer> chars = new HashSet<>(16);
        if (s != null) {
            s.codePoints().forEach(chars::add);
        }
        return chars;
    }
}
