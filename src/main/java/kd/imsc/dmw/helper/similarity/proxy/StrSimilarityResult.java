/*
 * Holds one similarity match: the matched text, its score and its index in the source list. Only
 * the index can be changed after construction.
 */
package kd.imsc.dmw.helper.similarity.proxy;

public class StrSimilarityResult {
    /**
     * 匹配到的行数据
     */
    private String match;

    /**
     * 匹配度
     */
    private double score;

    /**
     * 在原列表的下标
     */
    private int idx;

    public StrSimilarityResult(String match, double score, int idx) {
        this.match = match;
        this.score = score;
        this.idx = idx;
    }

    public String getMatch() {
        return match;
    }

    public double getScore() {
        return score;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }
}
