package kd.imsc.dmw.helper.similarity;

/**
 * 获取两个字符串之间的相似度，不是距离。
 */
public interface IStringSimilarity {

    /**
     * 获取字符串相似度
     * @param a 字符串 A
     * @param b 字符串 B
     * @return 相似度数值
     */
    double calcStrSimilarity(CharSequence a, CharSequence b);
}
