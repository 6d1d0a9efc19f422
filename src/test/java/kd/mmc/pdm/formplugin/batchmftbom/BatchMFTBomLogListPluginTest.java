/*
 * Tests the batch BOM log list plugin. setUp loads BOM and log records into Store and opens the
 * log list with the batchbomlogs custom parameter [1,3], which the plugin turns into a list
 * filter. Each test then clicks hyperlinks and checks two things: the lines FormRuntime recorded
 * as shown, and the forms the list opened. Store.clear and FormRuntime.reset run first so that no
 * record or shown line carries over from another test.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormRuntime;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.Store;

class BatchMFTBomLogListPluginTest {

    private FormRuntime list;

    @BeforeEach
    void setUp() {
        Store.clear();
        FormRuntime.reset();
        // Log 1 has two detail rows. Row 11 points at BOM 100, which exists, and row 12 points at
        // BOM 900, which is not loaded. Logs 2 and 3 have no detail rows.
        Store.load(JSON.parseObject("{\"pdm_mftbom\": [{\"id\": 100, \"number\": \"BOM-1\"}],"
            + "\"pdm_batchmftbomlog\": [{\"id\": 1, \"logdetailentry\": [{\"id\": 11, \"bomnum\": \"BOM-1\", \"bomid\": 100},"
            + "{\"id\": 12, \"bomnum\": \"BOM-9\", \"bomid\": 900}]}, {\"id\": 2}, {\"id\": 3}]}"));
        list = open("[1,3]");
    }

    /**
     * A null logs argument leaves the custom parameter map null, so the plugin sees no
     * batchbomlogs key. Otherwise the text is parsed as a JSON array of log ids.
     */
    private static FormRuntime open(String logs) {
        return FormRuntime.open(FormRuntime.parameter("pdm_batchmftbomlog", "pdm_batchmftbomlog",
            logs == null ? null : Collections.singletonMap("batchbomlogs", JSON.parseArray(logs)), null, null),
            BatchMFTBomLogListPlugin.class.getName());
    }

    @Test
    void opensFilteredListAndTheLoggedBom() {
        // Entry 1 of the shown lines is the list refresh. The ids [1,3] became the filter id in
        // (1,3), which keeps two of the three logs.
        assertEquals("list billlistap refreshed: pdm_batchmftbomlog [id in (1,3)] -> 2 records", FormRuntime.shown().get(1));
        // This clicks bomnum on row 0 for log 1, detail row 11, so the BOM is found by that row's
        // bomid 100. The page id is the form id followed by that pk.
        list.hyperLinkClick("bomnum", 0, 1L, 11L);
        FormShowParameter p = list.getShownForms().get(0);
        assertEquals("pdm_mftbom100", p.getPageId());
        // Splitting on " pageId" keeps only the form id, status and show style for comparison.
        assertEquals("pdm_mftbom status=EDIT show=MainNewTabPage", p.toString().split(" pageId")[0]);
        assertEquals("100", p.getCustomParam("pkId"));
    }

    @Test
    void withoutIdsKeepsRows() {
        FormRuntime.reset();
        // With no ids the list is not refreshed, so nothing is recorded.
        open(null);
        assertEquals(0, FormRuntime.shown().size());
    }

    @Test
    void missingBomOpensNothing() {
        // Detail row 12 refers to BOM 900, which Store lacks, so no form opens.
        list.hyperLinkClick("bomnum", 1, 1L, 12L);
        assertEquals(0, list.getShownForms().size());
    }

    @Test
    void showContentOpensDetailOrTipsWithoutLongKey() {
        // A Long primary key 3 opens the log detail as a modal form in view status, with pkId 3.
        list.hyperLinkClick("showcontent", 0, 3L, null);
        assertEquals("pdm_batchlogdetail status=VIEW show=Modal pageId=pdm_batchlogdetail3 params={pkId=3}",
            list.getShownForms().get(0).toString());
        // The same key given as the String "3" only shows the tip and opens no second form.
        list.hyperLinkClick("showcontent", 0, "3", null);
        assertEquals("tip: 选择的BOM不存在。", FormRuntime.shown().get(FormRuntime.shown().size() - 1));
        assertEquals(1, list.getShownForms().size());
    }
}
