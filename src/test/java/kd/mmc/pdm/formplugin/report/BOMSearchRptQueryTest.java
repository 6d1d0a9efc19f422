/*
 * Checks BOMSearchRptQuery, which sets the BOMs of two products side by side: the left side
 * expands material 1 and the right side material 2. Rows are joined per component, each carrying
 * both sides' quantities, or null for a side without a match. Feature entries resolve through
 * scheme 400 to material 15 and are converted from unit 101 into its base unit 100 at 10 to 1. The
 * tests vary display type, per-side demand counts, quantity types, difference flags and the field
 * set that decides which entry fields must match.
 */
package kd.mmc.pdm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportRunner;
import kd.bos.form.FormRuntime;
import kd.bos.orm.Store;

class BOMSearchRptQueryTest {

    /** Product 1: C11 x2, C12 x3, C13 x1, feature 300 x1 BOX; product 2: C11 x2, C12 x5, C14 x1,
     * feature 300 x2 BOX; C11's own BOM: S21 x4. The feature's scheme material 15 counts in PCS, 1 BOX = 10 PCS. */
    @BeforeEach
    void setUp() {
        Store.clear();
        FormRuntime.reset();
        // Every entry of both products uses unit 100 except the feature entries, which use unit
        // 101.
        StringBuilder boms = new StringBuilder("[")
            .append(bom(100, 1, "[11,2,100],[12,3,100],[13,1,100],[0,1,101]")).append(',')
            .append(bom(200, 2, "[11,2,100],[12,5,100],[14,1,100],[0,2,101]")).append(',')
            .append(bom(300, 11, "[21,4,100]")).append(']');
        // One of unit 101 converts to 10 of unit 100, and material 15, counted in unit 100, is
        // what scheme 400 gives for feature 300.
        Store.load(JSON.parseObject("{'bd_measureunit': [{'id': 100}, {'id': 101}],"
            + "'bd_measureunitconv': [{'id': 1, 'srcunit': 101, 'destunit': 100, 'numerator': 10, 'denominator': 1}],"
            + "'bd_material': [{'id': 1}, {'id': 2}, {'id': 15, 'status': 'C', 'enable': '1', 'baseunit': 100}],"
            + "'pdm_proconfigscheme': [{'id': 400, 'materielnum': 15, 'featureinfo': [{'id': 1, 'featuretype': 300}]}],"
            + "'pdm_bomtype': [{'id': 1, 'purpose': 'A'}], 'pdm_mftbom': " + boms + "}"));
    }

    /** Entries [material (0: feature 300), numerator, unit], seq and id in order, valid in 2020-2099. */
    private static String bom(long id, long material, String entries) {
        StringBuilder sb = new StringBuilder("{'id': " + id + ", 'status': 'C', 'enable': '1', 'type': 1, 'materialid': "
            + material + ", 'entry': [");
        // Strips the outer brackets and splits on "],[", so "[11,2,100],[0,1,101]" gives
        // "11,2,100" and "0,1,101".
        String[] rows = entries.substring(1, entries.length() - 1).split("\\],\\[");
        for (int i = 0; i < rows.length; i++) {
            String[] v = rows[i].split(",");
            // Entry ids are id*10+i counted from 0, e.g. BOM 100 gets 1000 to 1003, so entry index
            // 3 is its feature entry.
            sb.append(i == 0 ? "" : ",").append("{'id': ").append(id * 10 + i).append(", 'seq': ").append(i + 1)
                .append("0".equals(v[0]) ? ", 'entrytype': 'B', 'featuretype': 300" : ", 'entrytype': 'A', 'entrymaterialid': " + v[0])
                .append(", 'entryunit': ").append(v[2]).append(", 'entryqtytype': 'A', 'entryqtynumerator': ").append(v[1])
                .append(", 'entryqtydenominator': 1, 'entryvaliddate': '2020-01-01', 'entryinvaliddate': '2099-12-31'}");
        }
        return sb.append("]}").toString();
    }

    /** The report's rows as "material|material1|commonusedleft|commonusedright" through the platform's query call. */
    private static List<String> query(String filter) {
        // Both sides default to the same search date and a level limit of 30; filter keys come
        // last and replace these defaults.
        Map<String, Object> values = new HashMap<>(JSON.parseObject("{'material': 1, 'material1': 2, 'searchdate': '2024-06-01',"
            + "'searchdate1': '2024-06-01', 'levelcount': 30, " + filter + "}"));
        DataSet rows = ReportRunner.list(new BOMSearchRptQuery(), ReportRunner.param("pdm_bomcompare", values, null, null),
            null);
        List<String> out = new ArrayList<>();
        for (Row row : rows) {
            out.add(row.get("entrymaterialId") + "|" + row.get("entrymaterialId1") + "|" + text(row.get("commonusedleft"))
                + "|" + text(row.get("commonusedright")));
        }
        return out;
    }

    private static String text(Object v) {
        // Null stays null so that a missing side prints 'null'; stripTrailingZeros with
        // toPlainString prints 10.00 as 10.
        return v == null ? null : ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }

    @Test
    void firstLevelsJoinedPerComponentAndUnmatchedRowsOnce() {
        // Joined rows follow the left entry order, then come right-only rows; the feature shows as
        // material 15, with 1 and 2 of unit 101 converted to 10 and 20.
        assertEquals(Arrays.asList("11|11|2|2", "12|12|3|5", "13|null|1|null", "15|15|10|20", "null|14|null|1"),
            query("'showtype': 'A'"));
        List<?> layout = JSON.parseArray("[{'entryfieldgroupap': ['entrymaterialId', 'entryqtynumerator']},"
            + "{'entryfieldgroupap1': ['entrymaterialId1', 'entryvaliddate1']}]");
        // Only the material id column of each field group is kept.
        assertEquals("[entryfieldgroupap[entrymaterialId], entryfieldgroupap1[entrymaterialId1]]",
            ReportRunner.columns(new BOMSearchRptQuery(), layout, null).toString());
    }

    @Test
    void wholeExpansionSummedWithDemandAndStoppedByLevelCount() {
        // demandcount scales the left side only: C11 2x2 = 4, feature 2x10 = 20. C11's own BOM
        // adds S21 at 4x4 = 16 on the left and 4x2 = 8 on the right.
        assertEquals(Arrays.asList("11|11|4|2", "12|12|6|5", "13|null|2|null", "15|15|20|20", "21|21|16|8",
            "null|14|null|1"), query("'showtype': 'B', 'demandcount': 2"));
        // A level count of 1 stops after the first level, so S21 is gone and the rows equal those
        // of type A.
        assertEquals(Arrays.asList("11|11|2|2", "12|12|3|5", "13|null|1|null", "15|15|10|20", "null|14|null|1"),
            query("'showtype': 'B', 'levelcount': 1"));
    }

    @Test
    void configuredFeatureEntryTakesItsMaterialsBaseUnitAndConvertedQuantity() {
        Store.load(JSON.parseObject("{'bd_configuredcode': [{'id': 900}]}"));
        // Scheme 400 now carries config code 900, which the query receives as 'configcode'.
        Store.get("pdm_proconfigscheme", 400L).set("configuredcode", 900L);
        // The rows are unchanged: the feature still resolves to material 15 with its converted
        // quantity.
        assertEquals(Arrays.asList("11|11|4|2", "12|12|6|5", "13|null|2|null", "15|15|20|20", "21|21|16|8",
            "null|14|null|1"), query("'showtype': 'B', 'demandcount': 2, 'configcode': 900"));
        assertEquals("15|15|10|20", query("'showtype': 'A', 'configcode': 900").get(3));
        // A fixed quantity is converted too, however many products are demanded.
        for (long bom : new long[] {100, 200}) {
            // Entry index 3 is the feature entry of BOMs 100 and 200; its quantity type becomes B.
            Store.get("pdm_mftbom", bom).getDynamicObjectCollection("entry").get(3).set("entryqtytype", "B");
        }
        // With type B the left stays at 10 despite the demand of 2, still after converting 1 of
        // unit 101 to 10.
        assertEquals("15|15|10|20", query("'showtype': 'A', 'demandcount': 2, 'configcode': 900").get(3));
    }

    @Test
    void batchQuantityEntryOfEachSideTakesThatSidesDemandCount() {
        // C12 by batch on both sides: 5 each below a demand of 5, 7 each from 5 on.
        String batches = "'entryqtytype': 'C', 'qtyentry': [{'id': 1, 'qtyentrybatchstartqty': 0, 'qtyentrybatchendqty': 5,"
            + " 'qtyentryqtynumerator': 5, 'qtyentryqtydenominator': 1}, {'id': 2, 'qtyentrybatchstartqty': 5,"
            + " 'qtyentrybatchendqty': 100, 'qtyentryqtynumerator': 7, 'qtyentryqtydenominator': 1}], 'entryqtynumerator': ";
        // Both BOMs are reloaded with only C11 and C12, C12 switched to quantity type C with the
        // batch table; the original numerator stays after the table.
        Store.load(JSON.parseObject("{'pdm_mftbom': [" + bom(100, 1, "[11,2,100],[12,3,100]").replace(
            "'entryqtytype': 'A', 'entryqtynumerator': 3", batches + 3) + "," + bom(200, 2, "[11,2,100],[12,5,100]")
            .replace("'entryqtytype': 'A', 'entryqtynumerator': 5", batches + 5) + "]}"));
        // The left demand of 2 falls in the first batch: 5x2 = 10; the right demandcount1 of 6
        // falls in the second: 7x6 = 42.
        assertEquals("12|12|10|42", query("'showtype': 'A', 'demandcount': 2, 'demandcount1': 6").get(1));
    }

    @Test
    void differenceFilterNeedsBothFlags() {
        // With both flags the row whose quantities match, C11 with 2 and 2, is dropped; one-sided
        // rows stay.
        assertEquals(Arrays.asList("12|12|3|5", "13|null|1|null", "15|15|10|20", "null|14|null|1"),
            query("'showtype': 'A', 'isdisplaydiffer': true, 'isstandardqty': true"));
        // isdisplaydiffer alone keeps all five rows.
        assertEquals(5, query("'showtype': 'A', 'isdisplaydiffer': true").size());
    }

    @Test
    void fieldLeftOutOfTheCompareNoLongerSeparatesRows() {
        // Product 2's C12 entry switches to unit 101, so the two C12 entries no longer match.
        Store.get("pdm_mftbom", 200L).getDynamicObjectCollection("entry").get(1).set("entryunit", 101L);
        String differ = "'showtype': 'A', 'isdisplaydiffer': true, 'isstandardqty': true";
        // The unmatched C12 entries become a left-only row and a right-only row, and the
        // difference filter keeps both.
        assertEquals(Arrays.asList("12|null|3|null", "13|null|1|null", "15|15|10|20", "null|12|null|5", "null|14|null|1"),
            query(differ));
        Store.load(JSON.parseObject("{'pdm_bomcomparefieldset': [{'id': 1, 'entryentity': [{'id': 2, 'fieldkey': 'entryunit',"
            + " 'iscompare': false}]}]}"));
        // With entryunit marked as not compared, the C12 entries join again into one row.
        assertEquals("12|12|3|5", query(differ).get(0));
    }
}
