/*
 * Checks that getSimilaritiesWord picks the candidate most like the word and returns its score. It
 * also checks that it returns null when the best score is under the threshold.
 */
package kd.imsc.dmw.helper.similarity.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;

class StrSimilarityProxyTest {

    @Test
    void picksClosestHeaderAndRejectsOneUnderThreshold() {
        Tuple<String, Double> match = StrSimilarityProxy.getSimilaritiesWord("物料编码", Arrays.asList("物料名称", "物料编码*", "客户"));
        // 物料编码 and 物料编码* share 4 characters of 5 in all, which matches the expected 0.8 counted
        // the same way as the case below.
        assertEquals("物料编码*", match.item1);
        assertEquals(0.8, match.item2, 1e-9);
        // 2 shared characters of 7: 0.29, under 0.65
        assertNull(StrSimilarityProxy.getSimilaritiesWord("供应商编码", Arrays.asList("客户编码")));
    }
}
