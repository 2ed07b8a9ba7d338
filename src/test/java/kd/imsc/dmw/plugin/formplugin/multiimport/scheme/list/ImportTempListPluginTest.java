/*
 * Checks the tree search of the dmw_importtarget list over a three-level chain of targets saved
 * with parent, longnumber and level. Searching the same text again steps to the next match. Once
 * no match is left, or when the text matches nothing, tip notices are raised instead.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.imsc.dmw.TestData;
import kd.imsc.dmw.plugin.formplugin.multiimport.scheme.SchemeFixture;
import standin.Host;
import standin.Platform;
import standin.Session;

/**
 * Search in the tree of the import target list.
 */
class ImportTempListPluginTest {

    @AfterEach
    void reset() {
        Platform.reset();
    }

    /** Each Enter opens the ancestors of the next match and focuses it; at the end the search says so. */
    @Test
    void searchExpandsTheAncestorsOfEachMatch() {
        // Chain 01, 0101, 010101: only the leaf 计量单位 contains the search text 单位, so it is the
        // single match.
        TestData.save("dmw_importtarget", 5_000_010_401L, "number", "01", "name", "基础资料", "longnumber", "01", "level", 1);
        TestData.save("dmw_importtarget", 5_000_010_402L, "number", "0101", "name", "计量", "parent", 5_000_010_401L,
                "longnumber", "01.0101", "level", 2);
        TestData.save("dmw_importtarget", 5_000_010_403L, "number", "010101", "name", "计量单位", "parent", 5_000_010_402L,
                "longnumber", "01.0101.010101", "level", 3, "isleaf", true);
        Session.login(SchemeFixture.USER, 0L);
        ListView list = Host.openList("dmw_importtarget");

        Host.search(list, "单位");
        // shown holds the ids of the root and the middle node as strings, in root-first order. The
        // match itself is not in shown; it is the focus.
        assertEquals(List.of("5000010401", "5000010402"), list.ui("treeview").get("shown"));
        assertEquals("5000010403", list.ui("treeview").get("focus"));

        // The same text a second time finds no further match and raises only the finished tip.
        // Tips pile up across calls, so the unmatched text adds a second, different tip.
        Host.search(list, "单位");
        assertEquals(List.of("已完成搜索"), Host.notices(list, "tip"));
        Host.search(list, "没有");
        assertEquals(List.of("已完成搜索", "已完成搜索,没有找到搜索项"), Host.notices(list, "tip"));
    }
}
