/*
 * Drives the effect-range export of the estimate-result list through an in-memory store and form
 * runtime. Each test opens the list with both export plugins and triggers listexport. It then
 * reads back, in order, what the runtime showed: a confirm or tip, the opened export form, the
 * download and the close. When no rows are selected, the log id cached in the page cache decides
 * which results are exported.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormRuntime;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.Store;

class EcoBomEffectRangeFormExportPluginTest {

    /**
     * The list form of pdm_ecoestimate_result, opened again before each test on freshly loaded
     * store data.
     */
    private FormRuntime list;

    @BeforeEach
    void setUp() {
        Store.clear();
        FormRuntime.reset();
        // Log 3 owns results 31 and 32 and log 4 owns 41; result 32 has no org or material, which
        // leaves those export cells blank.
        Store.load(JSON.parseObject("{\"bos_org\": [{\"id\": 5, \"name\": \"Plant\"}],"
            + "\"bd_material\": [{\"id\": 7, \"number\": \"M7\", \"name\": \"Gear\"}],"
            + "\"pdm_ecocallog\": [{\"id\": 3}, {\"id\": 4}], \"pdm_ecoestimate_result\": ["
            + "{\"id\": 31, \"ecocallog\": 3, \"ecobillno\": \"ECO-1\", \"org\": 5, \"material\": 7, \"effectbillno\": \"PO-1\", \"effectqty\": 2.5},"
            + "{\"id\": 32, \"ecocallog\": 3, \"ecobillno\": \"ECO-1\", \"effectbillno\": \"PO-2\", \"effectqty\": 4},"
            + "{\"id\": 41, \"ecocallog\": 4, \"ecobillno\": \"ECO-2\"}]}"));
        list = FormRuntime.open(FormRuntime.parameter("bos_list", "pdm_ecoestimate_result", null, null, null),
            EcoBomEffectRangeFormExportPlugin.class.getName(), EcoBomPlatEntryEntityExportPlugin.class.getName());
        // With nothing selected, the export falls back to the results of this log id, as the
        // second test shows.
        list.getPageCache().put("pc_logid", "3");
    }

    @Test
    void exportsSelectedRowsToWorkbook() throws Exception {
        list.select("billlistap", 32L, 31L);
        list.operate("listexport");
        assertEquals("confirm [ExportListConfirmCallBack] OKCancel: 导出2张单据，确定要继续操作吗？", FormRuntime.shown().get(0));
        FormRuntime.answer("ExportListConfirmCallBack", MessageBoxResult.Yes);
        // Rows were selected as 32 then 31, yet the pkids handed to the export form come out in
        // ascending order.
        assertEquals("[31, 32]", list.getShownForms().get(0).getCustomParam("pkids").toString());
        // Index 2 of the shown log holds the download as "download: " followed by the file URI,
        // and the workbook read below strips that prefix.
        String download = FormRuntime.shown().get(2);
        assertEquals("form closed: pdm_effectrange_export", FormRuntime.shown().get(3));
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(new URI(download.substring("download: ".length()))))) {
            Sheet sheet = wb.getSheetAt(0);
            // A header row plus one row per exported result; cells 0, 1, 2, 5 and 6 carry the
            // change number, org name, material number, effect bill number and quantity.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("变更单号", sheet.getRow(0).getCell(0).getStringCellValue());
            StringBuilder rows = new StringBuilder();
            for (int r = 1; r <= 2; r++) {
                rows.append(sheet.getRow(r).getCell(0)).append('|').append(sheet.getRow(r).getCell(1)).append('|')
                    .append(sheet.getRow(r).getCell(2)).append('|').append(sheet.getRow(r).getCell(5)).append('|')
                    .append(sheet.getRow(r).getCell(6).getNumericCellValue()).append(';');
            }
            // Row 32 has empty org and material cells, and its whole quantity 4 reads back as 4.0
            // through getNumericCellValue.
            assertEquals("ECO-1|Plant|M7|PO-1|2.5;ECO-1|||PO-2|4.0;", rows.toString());
        }
    }

    @Test
    void withoutSelectionExportsTheCachedLogsResults() {
        list.operate("listexport");
        // Only the confirm: the list's own export does not run.
        assertEquals("[confirm [ExportListConfirmCallBack] OKCancel: 导出3张单据，确定要继续操作吗？]", FormRuntime.shown().toString());
        // Answering No opens no export form, so the export has to be triggered again before
        // answering Yes.
        FormRuntime.answer("ExportListConfirmCallBack", MessageBoxResult.No);
        assertEquals(0, list.getShownForms().size());
        list.operate("listexport");
        FormRuntime.answer("ExportListConfirmCallBack", MessageBoxResult.Yes);
        // The confirm above counted all three list rows, while Yes exports only the two results of
        // cached log 3.
        assertEquals("[31, 32]", list.getShownForms().get(0).getCustomParam("pkids").toString());
    }

    @Test
    void emptyListCancelsExport() {
        Store.clear();
        // With the store emptied, only a tip is shown and no confirm is asked.
        list.operate("listexport");
        assertEquals("[tip: 暂无数据可以导出。]", FormRuntime.shown().toString());
    }

    @Test
    void entryExportIsRenamed() {
        // exportEntry gives back the name under which the entry export is saved.
        assertEquals("导出数据_工程变更控制平台", list.exportEntry("entryentity"));
    }
}
