/*
 * Picks the candidate in a list that is most similar to a word using the Jaccard measure. The
 * candidate must reach a threshold, which is 0.65 unless the caller gives one. The result pairs
 * the chosen candidate with its score, or is null when nothing qualifies.
 */
package kd.imsc.dmw.helper.similarity.proxy;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.helper.similarity.IStringSimilarity;
import kd.imsc.dmw.helper.similarity.impl.JaccardStringSimilarity;
import kd.imsc.dmw.utils.StringUtils;

public class StrSimilarityProxy {

    /**
     * 默认使用的字符串相似度算法
     */
    private static final String SIMILARITY = JaccardStringSimilarity.class.getName();

    /**
     * 最小边界值
     */
    private static final double THRESHOLD = 0.65;

    /**
     * 获取相似列表中匹配度最高的，不小于0.65
     *
     * @param word     单词
     * @param wordList 单词列表
     * @return 单词和匹配度
     */
    public static Tuple<String, Double> getSimilaritiesWord(String word, List<String> wordList) {
        return getSimilaritiesWord(word, wordList, THRESHOLD);
    }

    /**
     * 看是否包含匹配度最高的字段
     *
     * @param word        单词
     * @param wordList    单词列表
     * @param scoreHold 最低边界值
     * @return 单词和匹配度
     */
    public static Tuple<String, Double> getSimilaritiesWord(String word, List<String> wordList, double scoreHold) {
        // An empty word or an empty list gives null without computing any score.
        if(StringUtils.isEmpty(word)||CollectionUtils.isEmpty(wordList)){
            return null;
        }
        String result = null;
        double tempScore = 0d;
        IStringSimilarity iStringSimilarity = innerFindSimilarityAlgorithm(SIMILARITY);
        for (String s : wordList) {
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            double score = iStringSimilarity.calcStrSimilarity(word, s);
            // The strict comparison keeps the earliest of equal best scores. With scores 0.5, 0.8
            // and 0.8 against the default 0.65, the second candidate wins with 0.8. Because
            // tempScore starts at 0, a score of 0 is never chosen, even with a threshold of 0 or
            // below.
            if (score >= scoreHold && tempScore < score) {
                tempScore = score;
                result = s;
            }
        }
        // No candidate reached the threshold, or every candidate was empty.
        if(StringUtils.isEmpty(result)){
            return null;
        }
        return Tuple.create(result, tempScore);
    }

    /**
     * 相似度算法选择
     *
     * @param algorithm 算法类型
     * @return 相似度算法
     */
    private static IStringSimilarity innerFindSimilarityAlgorithm(String algorithm) {
        if (JaccardStringSimilarity.class.getName().equals(algorithm)) {
            return JaccardStringSimilarity.INSTANCE;
        } else {
            // Any other name throws UnsupportedOperationException.
            throw new UnsupportedOperationException("Unknown SimilarityAlgorithm：" + algorithm);
        }
    }
}
