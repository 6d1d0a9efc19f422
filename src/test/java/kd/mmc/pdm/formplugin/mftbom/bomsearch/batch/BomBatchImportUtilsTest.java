/*
 * Writes small xlsx workbooks into a temporary folder and feeds them to
 * BomBatchImportUtils.dealWorkbookDatas, which turns rows of numbers into rows of base-data ids.
 * The store is seeded with one or more records for each kind of number. A result is read back
 * either as resultString rows, in the order of KEYS, or as errorString lines ending in \r\n.
 * Forward and back search sheets differ in their columns; the back sheet also has a feature type
 * column.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.orm.Store;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BomBatchImportUtilsTest {

    /**
     * Headers of the forward template in the order the forward rows fill them: material, config
     * code, BOM version, WBS, replace number and demand quantity.
     */
    private static final String[] FORWARD = {"物料编码", "配置号", "BOM版本号.编码", "WBS", "BOM替代号", "需求基本数量"};

    /**
     * Output field order used by rows(); a field missing from an object prints as null.
     */
    private static final String[] KEYS = {"querymaterial", "queryconfigurecode", "queryfeaturetype", "querybomversion",
        "querybomwbs", "queryinsteadnum", "queryqty", "queryunit", "uid"};

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        Store.clear();
        // Material 3 has the all-digit number 10001 so that a numeric cell can be matched;
        // materials 1 and 2 have different base units, 10 and 11.
        Store.load(JSON.parseObject("{'bd_measureunit': [{'id': 10}, {'id': 11}],"
            + "'bd_material': [{'id': 1, 'number': 'M1', 'baseunit': 10}, {'id': 2, 'number': 'M2', 'baseunit': 11},"
            + " {'id': 3, 'number': '10001', 'baseunit': 10}],"
            + "'bd_configuredcode': [{'id': 21, 'number': 'CC1'}], 'bd_bomversion_new': [{'id': 31, 'number': 'V1'}],"
            + "'bd_wbs': [{'id': 41, 'number': 'W1'}], 'mpdm_replaceno': [{'id': 51, 'number': 'R1'}],"
            + "'mpdm_featuretype': [{'id': 61, 'number': 'FT1'}]}"));
    }

    /** Writes a one-sheet workbook (null row = never written, null cell = none, Number = numeric cell) and imports it. */
    private Map<String, String> importBook(String queryType, String oldData, String[] head, Object[]... rows)
        throws Exception {
        Path file = dir.resolve("book.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            XSSFSheet sheet = wb.createSheet();
            // Index 0 is the header and index k holds rows[k-1], so a null entry leaves one sheet
            // row never created.
            for (int r = 0; r <= rows.length; r++) {
                Object[] values = r == 0 ? head : rows[r - 1];
                if (values == null) {
                    continue;
                }
                XSSFRow row = sheet.createRow(r);
                for (int c = 0; c < values.length; c++) {
                    Object v = values[c];
                    // Numbers become numeric cells, e.g. 10001 is stored as the double 10001.0
                    // rather than as text.
                    if (v instanceof Number) {
                        row.createCell(c).setCellValue(((Number) v).doubleValue());
                    } else if (v != null) {
                        row.createCell(c).setCellValue(v.toString());
                    }
                }
            }
            wb.write(out);
        }
        try (InputStream in = new FileInputStream(file.toFile())) {
            // 'u1' ends up in the uid field of each imported row.
            return BomBatchImportUtils.dealWorkbookDatas(in, oldData, queryType, "u1");
        }
    }

    /** The rows of resultString, each as its values in the order of KEYS. */
    private static List<String> rows(Map<String, String> result) {
        // Fails the calling test at once if any error text came back.
        assertEquals("", result.get("errorString"));
        List<String> list = new ArrayList<>();
        JSONArray array = JSON.parseArray(result.get("resultString"));
        for (int i = 0; i < array.size(); i++) {
            JSONObject o = array.getJSONObject(i);
            StringBuilder sb = new StringBuilder();
            for (String key : KEYS) {
                sb.append(sb.length() == 0 ? "" : ",").append(o.get(key));
            }
            list.add(sb.toString());
        }
        return list;
    }

    @Test
    void forwardRowsResolveNumbersDefaultQuantitiesAndFollowOldData() throws Exception {
        // The old data is kept as given and placed before the imported rows.
        Map<String, String> result = importBook("bombatchforwardsearch", "[{\"querymaterial\":5}]", FORWARD,
            new Object[]{"M1", "CC1", "V1", "W1", "R1", 2.5},
            new Object[]{"M2", "", null, null, null, null},
            null,
            new Object[]{10001, null, null, null, "R1", 0},
            new Object[]{null, null, null, null, null, 7},
            new Object[]{"M2", null, "V1", null, null, "-2"});
        // Codes become ids, or 0 when blank, and the forward feature type is always 0. The unit is
        // the material's base unit, and a blank, 0 or -2 quantity becomes 1. The row without a
        // material is dropped, and the numeric 10001 resolves to material 3.
        assertEquals(Arrays.asList(
            "5,null,null,null,null,null,null,null,null",
            "1,21,0,31,41,51,2.5,10,u1",
            "2,0,0,0,0,0,1,11,u1",
            "3,0,0,0,0,51,1,10,u1",
            "2,0,0,31,0,0,1,11,u1"), rows(result));
    }

    @Test
    void backRowsTakeFeatureTypesInAnyColumnOrderAndEndAtTheTipsRow() throws Exception {
        // The query type in upper case and the reordered columns are both still recognised.
        Map<String, String> result = importBook("BOMBATCHBACKSEARCH", null,
            new String[]{"需求基本数量", "特征类.编码", "物料编码", "BOM版本号.编码", "WBS", "BOM替代号"},
            new Object[]{null, "FT1", null, null, null, null},
            new Object[]{"4", null, "M2", "V1", "W1", "R1"},
            new Object[]{null, null, BomBatchImportUtils.getBackSearchExcelTips(), null, null, null},
            new Object[]{1, "FT1", "M1", null, null, null});
        // A row with only a feature type gives material 0 and unit 0, and the text '4' gives
        // quantity 4. The tips text in the material column ends the import, so the last row is
        // never read.
        assertEquals(Arrays.asList(
            "0,0,61,0,0,0,1,0,u1",
            "2,0,0,31,41,51,4,11,u1"), rows(result));
    }

    @Test
    void badWorkbooksGiveTheErrorText() throws Exception {
        Map<String, String> missing = importBook("bombatchforwardsearch", null,
            new String[]{"物料编码", "配置号", "BOM版本号.编码", "BOM替代号"}, new Object[]{"M1", "CC1", "V1", "R1"});
        // With errors, resultString comes back empty.
        assertEquals("", missing.get("resultString"));
        String error = missing.get("errorString");
        // Each missing column adds one line ending in \r\n; split drops the trailing empty part,
        // so two errors give length 2.
        assertEquals(2, error.split("\r\n").length);
        assertTrue(error.contains("表结构错误，数据列WBS不存在。\r\n")
            && error.contains("表结构错误，数据列需求基本数量不存在。\r\n"));

        // A sheet with only its header row gives the no-data error.
        assertEquals("文件内容错误，请使用导入的模板，错误信息：Excel中无数据。。",
            importBook("bombatchforwardsearch", null, FORWARD).get("errorString"));

        // Every unknown material is listed; the unknown version is not reached.
        Map<String, String> unknown = importBook("bombatchforwardsearch", "[]", FORWARD,
            new Object[]{"M9", null, "V9", null, null, 1}, new Object[]{"M1", "CC1"}, new Object[]{"M8"});
        // Rows with unknown numbers yield no result rows at all.
        assertEquals("", unknown.get("resultString"));
        error = unknown.get("errorString");
        // M9 and M8 give one line each, and the unknown version V9 adds none.
        assertEquals(2, error.split("\r\n").length);
        assertTrue(error.contains("物料编码M9在基础资料中不存在。\r\n") && error.contains("物料编码M8在基础资料中不存在。\r\n"));
        // Configure codes are checked before materials.
        assertEquals("配置号CC9在基础资料中不存在。\r\n",
            importBook("bombatchforwardsearch", null, FORWARD, new Object[]{"M9", "CC9"}).get("errorString"));
    }
}
