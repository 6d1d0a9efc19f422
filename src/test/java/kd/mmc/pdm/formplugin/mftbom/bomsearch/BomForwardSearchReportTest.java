/*
 * Checks the forward BOM search report against a small in-memory BOM set. The tree plugin returns
 * one node per expanded component; each node id is a JSON text carrying the demand count, the
 * chosen version and config details. The list plugin returns component rows whose commonused is
 * the demand of 10 multiplied down the path. Given a node id, the list is limited to that node's
 * subtree. Filters in the query parameter pick the version, replace number, config code, display
 * type and leaf-only rows, and head QFilters narrow the rows afterwards.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportRunner;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormRuntime;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

class BomForwardSearchReportTest {

    /**
     * Product 1 (numbers M1..M13): version 601 (2020) BOM: 2 x1, 4 x7; version 602 (2023) BOM: 2 x2, 3 x3/2, 4 x1;
     * version 602 with replace number 701: 13 x5, 3 x1. Below: 2 -> 5 x4, 6 x1/4; 3 -> 5 x2, 7 x5; 5 -> 8 x3, 9 x1/2.
     * Configurable product 11: 2 x1 and feature 300 x2, which config code 901 resolves to material 12.
     */
    @BeforeEach
    void setUp() {
        Store.clear();
        FormRuntime.reset();
        StringBuilder mats = new StringBuilder("[");
        // Materials 1 to 13 get numbers M1 to M13 and names N1 to N13; only material 11 carries
        // configproperties '2'.
        for (int i = 1; i <= 13; i++) {
            mats.append(i == 1 ? "" : ",").append("{'id': ").append(i).append(", 'number': 'M").append(i)
                .append("', 'name': 'N").append(i).append(i == 11 ? "', 'configproperties': '2'}" : "'}");
        }
        // BOMs 101 and 102 share version 602 and differ only by replace number 701, so the default
        // expansion reads 101 and 'insteadnum' switches to 102.
        String boms = "[" + bom(100, 1, "'version': 601", "2,1,1;4,7,1") + "," + bom(101, 1, "'version': 602", "2,2,1;3,3,2;4,1,1")
            + "," + bom(102, 1, "'version': 602, 'replaceno': 701", "13,5,1;3,1,1") + "," + bom(103, 2, "", "5,4,1;6,1,4")
            + "," + bom(104, 3, "", "5,2,1;7,5,1") + "," + bom(105, 5, "", "8,3,1;9,1,2")
            + "," + bom(110, 11, "'type': 2", "2,1,1;0,2,1") + "]";
        // Both versions are enabled and dated before the search date of 2024-06-01, and the
        // default picks 602, the later one. Scheme 500 lists BOM type 1 with priority 1 and type 2
        // with priority 2.
        Store.load(JSON.parseObject("{'bos_org': [{'id': 1}], 'bd_material': " + mats + "],"
            + "'bd_bomversion_new': [{'id': 601, 'enable': '1', 'effectdate': '2020-01-01'},"
            + " {'id': 602, 'enable': '1', 'effectdate': '2023-01-01'}],"
            + "'mpdm_replaceno': [{'id': 701}], 'bd_configuredcode': [{'id': 901}],"
            + "'pdm_proconfigscheme': [{'id': 400, 'materielnum': 12, 'configuredcode': 901, 'featureinfo': [{'id': 1, 'featuretype': 300}]}],"
            + "'pdm_bomtype': [{'id': 1, 'purpose': 'A'}, {'id': 2, 'purpose': 'B'}],"
            + "'pdm_bomexpandconfig': [{'id': 500, 'isdefault': true, 'versionrule': 'B', 'replacerule': 'B', 'wbsrule': 'B',"
            + " 'entryentity': [{'id': 1, 'bomtype': 1, 'priority': 1}, {'id': 2, 'bomtype': 2, 'priority': 2}]}],"
            + "'pdm_mftbom': " + boms + "}"));
    }

    /** Entries "material,numerator,denominator;..." (material 0: feature 300), ids id*10+seq, valid 2020-2099. */
    private static String bom(long id, long material, String head, String entries) {
        // Every BOM gets status C, enable '1' and type 1; a 'type' in head comes after the default
        // and takes its place, as for BOM 110.
        StringBuilder sb = new StringBuilder("{'id': " + id + ", 'status': 'C', 'enable': '1', 'type': 1, 'materialid': "
            + material + (head.isEmpty() ? "" : ", " + head) + ", 'entry': [");
        String[] rows = entries.split(";");
        for (int i = 0; i < rows.length; i++) {
            String[] v = rows[i].split(",");
            // Entry ids are id*10+seq, e.g. BOM 101 gets 1011, 1012 and 1013; a material of 0
            // writes a type B feature entry with feature type 300 instead of a material.
            sb.append(i == 0 ? "" : ",").append("{'id': ").append(id * 10 + i + 1).append(", 'seq': ").append(i + 1)
                .append("0".equals(v[0]) ? ", 'entrytype': 'B', 'featuretype': 300" : ", 'entrytype': 'A', 'entrymaterialid': " + v[0])
                .append(", 'entryqtytype': 'A', 'entryqtynumerator': ").append(v[1]).append(", 'entryqtydenominator': ")
                .append(v[2]).append(", 'entryvaliddate': '2020-01-01', 'entryinvaliddate': '2099-12-31'}");
        }
        return sb.append("]}").toString();
    }

    /** The query parameter of the filter panel: material 1, org 1, demand 10, default expand scheme, plus filter. */
    private static ReportQueryParam param(String filter, QFilter... head) {
        // The filter is appended after the defaults, so a key it repeats, such as 'materialno',
        // replaces the default in the parsed object.
        Map<String, Object> values = new HashMap<>(JSON.parseObject("{'materialno': 1, 'org': 1, 'searchdate': '2024-06-01',"
            + "'demandcount': 10, 'levelcount': 10, 'showtree': true, 'bomexpandconfig': 500, " + filter + "}"));
        return ReportRunner.param("pdm_bomforwardsearch", values, Arrays.asList(head), null);
    }

    /** Tree nodes as "[text, id, parent id]". */
    private static List<String[]> tree(String filter) {
        List<String[]> out = new ArrayList<>();
        for (TreeNode node : ReportRunner.tree(new BomFowordSearchReportTreePlugin(), param(filter), null)) {
            String s = node.toString();
            int idAt = s.indexOf(" id=");
            int parentAt = s.indexOf(" parent=");
            // Splits the node's toString at " id=" (4 characters) and " parent=" (8 characters);
            // the id part is a JSON text that the tests parse later.
            out.add(new String[] {s.substring(0, idAt), s.substring(idAt + 4, parentAt), s.substring(parentAt + 8)});
        }
        return out;
    }

    /** List rows as "component:commonused". */
    private static List<String> list(BOMForwardSearchReportPlugin plugin, ReportQueryParam param, String node) {
        List<String> out = new ArrayList<>();
        for (Row row : ReportRunner.list(plugin, param, node)) {
            // stripTrailingZeros can turn 80 into 8E+1; toPlainString prints it back as 80, and
            // 2.5 stays 2.5.
            out.add(row.get("entrymaterialId") + ":" + ((BigDecimal) row.get("commonused")).stripTrailingZeros().toPlainString());
        }
        return out;
    }

    private static List<String> list(String filter, QFilter... head) {
        // Runs the list without a node, i.e. over the whole expansion.
        return list(new BOMForwardSearchReportPlugin(), param(filter, head), null);
    }

    @Test
    void treeGivesEveryLevelAndItsNodeDrillsTheListDown() {
        List<String[]> nodes = tree("'showtype': 'A'");
        List<String> texts = new ArrayList<>();
        List<String> ids = new ArrayList<>(Arrays.asList("root"));
        for (String[] node : nodes) {
            // demandCount multiplies down the path: M1 10, M2 2x1 = 20, M5 4x20 = 80, M8 3x80 =
            // 240, M9 80/2 = 40; M3 gets 10x3/2 = 15.
            texts.add(node[0] + ":" + JSON.parseObject(node[1]).getString("demandCount"));
            // Depth-first order: a node's parent id must already have been seen, starting from the
            // pseudo parent 'root' of the first node.
            assertTrue(ids.contains(node[2]), "parent shown before " + node[0]);
            ids.add(node[1]);
        }
        assertEquals(Arrays.asList("M1[N1]:10", "M2[N2]:20", "M5[N5]:80", "M8[N8]:240", "M9[N9]:40", "M6[N6]:5",
            "M3[N3]:15", "M5[N5]:30", "M8[N8]:90", "M9[N9]:15", "M7[N7]:75", "M4[N4]:10"), texts);
        // The root carries version 602, the later of the two enabled versions.
        assertEquals("602", JSON.parseObject(nodes.get(0)[1]).getString("version"));
        // The list repeats the tree without the root, each commonused equal to that node's demand
        // count.
        assertEquals(Arrays.asList("2:20", "5:80", "8:240", "9:40", "6:5", "3:15", "5:30", "8:90", "9:15", "7:75", "4:10"),
            list("'showtype': 'A'"));
        // Passing M2's node id limits the list to M2's subtree, without M2 itself.
        assertEquals(Arrays.asList("5:80", "8:240", "9:40", "6:5"),
            list(new BOMForwardSearchReportPlugin(), param("'showtype': 'A'"), nodes.get(1)[1]));
    }

    @Test
    void showTypeBSumsPerComponentAndHidesLevelColumns() throws Throwable {
        BOMForwardSearchReportPlugin plugin = new BOMForwardSearchReportPlugin();
        // Type B gives one row per component in ascending id with summed quantities: M5 80+30 =
        // 110, M8 240+90 = 330, M9 40+15 = 55.
        assertEquals(Arrays.asList("2:20", "3:15", "4:10", "5:110", "6:5", "7:75", "8:330", "9:55"),
            list(plugin, param("'showtype': 'B'"), null));
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (String key : new String[] {"level", "materialid", "entrymaterialid", "commonused"}) {
            cols.add(new ReportColumn(key, key));
        }
        // For type B, getColumns drops level and materialid from the given columns.
        assertEquals("[entrymaterialid, commonused]", plugin.getColumns(cols).toString());
        // isshowlast keeps only components without a BOM of their own, so M2, M3 and M5 drop out.
        assertEquals(Arrays.asList("4:10", "6:5", "7:75", "8:330", "9:55"), list("'showtype': 'B', 'isshowlast': true"));
        // The tree of type B hangs every component under the root.
        List<String[]> nodes = tree("'showtype': 'B'");
        // One root plus the eight distinct components.
        assertEquals(9, nodes.size());
        for (String[] node : nodes.subList(1, 9)) {
            assertEquals(nodes.get(0)[1], node[2]);
        }
    }

    @Test
    void versionReplaceNumberAndHeadFiltersPickTheRows() {
        // Version 601 reads BOM 100: M2 10x1 = 10, so its subtree halves (M5 40, M8 120, M9 20, M6
        // 2.5), and M4 10x7 = 70.
        assertEquals(Arrays.asList("2:10", "5:40", "8:120", "9:20", "6:2.5", "4:70"), list("'showtype': 'A', 'bomversion': 601"));
        // Replace number 701 reads BOM 102: M13 10x5 = 50 and M3 10x1 = 10, then M3's BOM gives M5
        // 2x10 = 20 and M7 5x10 = 50.
        assertEquals(Arrays.asList("13:50", "3:10", "5:20", "8:60", "9:10", "7:50"), list("'showtype': 'A', 'insteadnum': 701"));
        // Head filters apply to row values: the number pattern 'M5%' with level '--2' keeps both
        // M5 rows, the one under M2 and the one under M3.
        assertEquals(Arrays.asList("5:80", "5:30"), list("'showtype': 'A'", new QFilter("entrymaterialid", "like", "M5%"),
            new QFilter("level", "=", "--2")));
        // A filter that no row meets leaves the list empty.
        assertEquals(0, list("'showtype': 'A'", new QFilter("entrymaterialname", "=", "none")).size());
        // The latest version by date is not enabled: nothing is expanded and the tree shows the bare root.
        Store.get("bd_bomversion_new", 602L).set("enable", "0");
        assertEquals(0, list("'showtype': 'A'").size());
        assertEquals(1, tree("'showtype': 'A'").size());
    }

    @Test
    void configCodeWithoutItsBomExpandsTheProductConfiguration() {
        // Product 11 has BOM 110 but none for config code 901, so its root is expanded through the
        // product configuration instead.
        String filter = "'showtype': 'A', 'materialno': 11, 'configcode': 901";
        List<String[]> nodes = tree(filter);
        // Root M11, then M2 with M5, M8, M9 and M6 below it, and last M12 for the feature entry.
        assertEquals(7, nodes.size());
        JSONObject root = JSON.parseObject(nodes.get(0)[1]);
        assertTrue(root.getBoolean("expandByConfigBom"));
        assertEquals("901", root.getString("configureCodeId"));
        assertEquals("M12[N12]", nodes.get(6)[0]);
        // Feature 300 x2 resolves to material 12 through scheme 400 with code 901: 10x2 = 20.
        assertEquals(Arrays.asList("2:10", "5:40", "8:120", "9:20", "6:2.5", "12:20"), list(filter));
    }

    @Test
    void drilledConfigurableComponentIsFilteredByItsOwnConfigCode() {
        Store.get("bd_material", 2L).set("configproperties", "2");
        // The replace matches the tail of "'entrymaterialid': 2," so only M2's entry in BOM 101
        // gets code 901. Scheme 500 now lists BOM types 1 and 3, and M2 gets two type-3 BOMs, for
        // codes 901 and 902.
        Store.load(JSON.parseObject("{'bd_configuredcode': [{'id': 902}], 'pdm_bomtype': [{'id': 3, 'purpose': 'C'}],"
            + "'pdm_bomexpandconfig': [{'id': 500, 'isdefault': true, 'versionrule': 'B', 'replacerule': 'B', 'wbsrule': 'B',"
            + " 'entryentity': [{'id': 1, 'bomtype': 1, 'priority': 1}, {'id': 3, 'bomtype': 3, 'priority': 3}]}], 'pdm_mftbom': ["
            + bom(101, 1, "'version': 602", "2,2,1;3,3,2;4,1,1").replace("id': 2,", "id': 2, 'entryconfiguredcode': 901,")
            + "," + bom(103, 2, "'type': 3, 'configuredcode': 901", "5,4,1;6,1,4")
            + "," + bom(106, 2, "'type': 3, 'configuredcode': 902", "7,1,1") + "]}"));
        List<String[]> nodes = tree("'showtype': 'A'");
        // M2 is still the first node below the root.
        assertEquals("M2[N2]", nodes.get(1)[0]);
        // Drilling M2 shows the lines of the code-901 BOM (M5, M6 and below), not M7 from the
        // code-902 BOM.
        assertEquals(Arrays.asList("5:80", "8:240", "9:40", "6:5"),
            list(new BOMForwardSearchReportPlugin(), param("'showtype': 'A'"), nodes.get(1)[1]));
    }

    @Test
    void materialWithoutBomGivesOneRootAndNoRows() {
        // Material 10 has no BOM at all.
        List<String[]> nodes = tree("'showtype': 'A', 'materialno': 10");
        assertEquals(1, nodes.size());
        assertEquals("M10[N10]", nodes.get(0)[0]);
        // The single node is the root, with the pseudo parent 'root'.
        assertEquals("root", nodes.get(0)[2]);
        assertEquals(0, list("'showtype': 'A', 'materialno': 10").size());
    }
}
