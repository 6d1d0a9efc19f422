/*
 * Tests BOM expansion configuration and version filtering against an in-memory Store. setUp loads
 * three BOM types, two of purpose A and one of purpose B, plus three enabled versions with
 * successive effective dates. scheme adds a default expansion scheme that ranks type 2 ahead of
 * type 1 and reads it back. rows builds map rows from colon-separated specs.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.Store;

class BOMExpandConfigBusinessTest {

    @BeforeEach
    void setUp() {
        // The Store is cleared and reloaded before each test because the last test changes the
        // enable flag of version 602.
        Store.clear();
        Store.load(JSON.parseObject("{'pdm_bomtype': [{'id': 1, 'number': 'T1', 'purpose': 'A'},"
            + " {'id': 2, 'number': 'T2', 'purpose': 'A'}, {'id': 3, 'number': 'T3', 'purpose': 'B'}],"
            + "'bd_bomversion_new': [{'id': 601, 'enable': '1', 'effectdate': '2020-01-01'},"
            + " {'id': 602, 'enable': '1', 'effectdate': '2023-01-01'}, {'id': 603, 'enable': '1', 'effectdate': '2025-01-01'}]}"));
    }

    private static Map<String, TreeMap<Integer, Object>> scheme(String rule) {
        // replacerule and wbsrule both take the given rule letter, while versionrule is fixed at
        // B; the scheme entry with priority 1 is type 2.
        Store.load(JSON.parseObject("{'pdm_bomexpandconfig': [{'id': 500, 'isdefault': true, 'versionrule': 'B', "
            + "'replacerule': '" + rule + "', 'wbsrule': '" + rule + "', 'entryentity': [{'id': 1, 'bomtype': 2, 'priority': 1},"
            + " {'id': 2, 'bomtype': 1, 'priority': 2}]}]}"));
        return BOMExpandConfigBusiness.getBomExpandConfig(-1L);
    }

    /** BOM rows "id:type:version:replaceno:wbs" with a replace group, priority and valid dates as given. */
    private static List<Map<String, Object>> rows(String... specs) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String spec : specs) {
            // Fields six to eight are read only when present, so short specs carry no group,
            // priority or invalid date.
            String[] v = spec.split(":");
            Map<String, Object> row = new TreeMap<>();
            row.put("id", Long.valueOf(v[0]));
            row.put("type", Long.valueOf(v[1]));
            row.put("bomVer", Long.valueOf(v[2]));
            row.put("replaceno", Long.valueOf(v[3]));
            row.put("wbs", Long.valueOf(v[4]));
            if (v.length > 5) {
                row.put("entryreplacegroup", v[5]);
                row.put("reppriority", Integer.valueOf(v[6]));
                row.put("entryinvaliddate", date(v[7]));
            }
            list.add(row);
        }
        return list;
    }

    private static List<Object> ids(List<Map<String, Object>> rows) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void schemeOrdersTypesAndWithoutSchemeEveryTypeServesItsPurpose() {
        Map<String, TreeMap<Integer, Object>> map = scheme("B");
        // Purpose A lists the types in scheme priority order: type 2 (priority 1) before type 1.
        assertEquals(Arrays.asList(2L, 1L), new ArrayList<>(BOMExpandConfigBusiness.getBomTypeOfPurpose(map, "A")));
        assertEquals("B", BOMExpandConfigBusiness.getExpandVerConfig(map));
        List<Map<String, Object>> list = rows("10:1:0:0:0", "11:2:0:0:0", "12:2:0:0:0");
        // With type 2 ranked first, only the type-2 rows 11 and 12 remain, and row 10 of type 1 is
        // dropped.
        assertEquals(Arrays.asList(11L, 12L), ids(BOMExpandConfigBusiness.firstLevelPriorityFilterByType(list, map, "A", "")));
        // Reloading without type 2 and without any scheme shows the fallback: each type serves its
        // own purpose, and the version and replace rules read A and B.
        Store.clear();
        Store.load(JSON.parseObject("{'pdm_bomtype': [{'id': 1, 'number': 'T1', 'purpose': 'A'}, {'id': 3, 'number': 'T3', 'purpose': 'B'}]}"));
        map = BOMExpandConfigBusiness.getBomExpandConfig(-1L);
        assertEquals("[1]|[3]|A|B", BOMExpandConfigBusiness.getBomTypeOfPurpose(map, "A") + "|"
            + BOMExpandConfigBusiness.getBomTypeOfPurpose(map, "B") + "|" + BOMExpandConfigBusiness.getExpandVerConfig(map)
            + "|" + BOMExpandConfigBusiness.getExpandReplaceConfig(map));
    }

    @Test
    void replaceNumberAndWbsFallBackToTheEmptyOnesOnlyUnderRuleB() {
        List<Map<String, Object>> list = rows("10:1:0:0:0", "11:1:0:701:0", "12:1:0:0:801");
        Map<String, TreeMap<Integer, Object>> ruleB = scheme("B");
        // Under rule B, the matching replace number 701 keeps only row 11.
        assertEquals(Arrays.asList(11L), ids(BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(list, ruleB, 701L, "")));
        // An unmatched 702, or 0, falls back to the rows with an empty replace number, 10 and 12.
        assertEquals(Arrays.asList(10L, 12L), ids(BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(list, ruleB, 702L, "")));
        assertEquals(Arrays.asList(10L, 12L), ids(BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(list, ruleB, 0L, "")));
        // WBS works the same way: an unmatched 802 or a null WBS keeps rows 10 and 11, whose WBS
        // is 0.
        assertEquals(Arrays.asList(10L, 11L), ids(BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(list, ruleB, 802L, "")));
        assertEquals(Arrays.asList(10L, 11L), ids(BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(list, ruleB, null, "")));
        Map<String, TreeMap<Integer, Object>> ruleA = scheme("A");
        // Under rule A there is no fallback, so unmatched values leave no rows.
        assertEquals(0, BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(list, ruleA, 702L, "").size());
        assertEquals(0, BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(list, ruleA, 802L, "").size());
    }

    @Test
    void replaceGroupKeepsTheBestValidEntryAndVersionsFollowTheSearchDate() {
        List<Map<String, Object>> list = rows("1:1:0:0:0:G1:1:2021-01-01", "2:1:0:0:0:G1:2:2099-01-01",
            "3:1:0:0:0:G1:3:2099-01-01", "4:1:0:0:0");
        for (int i = 0; i < list.size(); i++) {
            // All rows share id 100 and differ only by entry number 1 to 4.
            list.get(i).put("id", 100L);
            list.get(i).put("entry", (long) i + 1);
        }
        List<Object> kept = new ArrayList<>();
        for (Map<String, Object> row : BOMExpandConfigBusiness.replaceGroupFilter(list, date("2024-06-01"), "")) {
            kept.add(row.get("entry"));
        }
        // Entry 1's invalid date is before the search date, so entry 2, next in priority, is the
        // one kept from group G1 and entry 3 is dropped; entry 4 has no group and stays.
        assertEquals(Arrays.asList(2L, 4L), kept);

        List<Map<String, Object>> boms = rows("10:1:601:0:0", "11:1:602:0:0", "12:1:603:0:0", "13:1:0:0:0");
        // On the later search date the newest effective version is 602, since 603 is not yet
        // effective; on the earlier date only 601 is.
        assertEquals(602L, BOMVersionFilterBusiness.getTheLastVerOfMaterial(boms, date("2024-06-01"), ""));
        assertEquals(601L, BOMVersionFilterBusiness.getTheLastVerOfMaterial(boms, date("2022-06-01"), ""));
        // Filtering on version 0 with no date keeps only row 13, whose version is 0.
        assertEquals(Arrays.asList(13L), ids(BOMVersionFilterBusiness.versionFilter(boms, 0L, null, "")));
        // Version 603 is not yet effective on the search date, so it counts as not enabled.
        assertEquals(false, BOMVersionFilterBusiness.isVerEnable(603L, date("2024-06-01"), ""));
        // With enable set to 0, version 602 fails even though it is effective, while 601 still
        // passes.
        Store.get("bd_bomversion_new", 602L).set("enable", "0");
        assertEquals(false, BOMVersionFilterBusiness.isVerEnable(602L, date("2024-06-01"), ""));
        assertEquals(true, BOMVersionFilterBusiness.isVerEnable(601L, date("2024-06-01"), ""));
    }
}
