/*
 * Tests the audit handling of the ECN plugin. An audit from the bill list refreshes the list and
 * shows a tip with the count of audited bills. An audit on an open bill reloads the product rows'
 * execution status and date from the stored bill. ECNAfterAuditUtils.throwMsg shows a fixed text
 * for a failed result that has no message, and the result's own message otherwise.
 */
package kd.mmc.pdm.formplugin.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormRuntime;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.Store;

class ECNNewPluginTest {

    @BeforeEach
    void setUp() {
        Store.clear();
        FormRuntime.reset();
        // Bill 1 is submitted (B) and has two product rows not yet executed (A). Bill 2 is
        // submitted and has no product rows.
        Store.load(JSON.parseObject("{\"pdm_bom_eco\": [{\"id\": 1, \"billstatus\": \"B\", \"pentry\": [{\"id\": 11,"
            + "\"pentryexecstatus\": \"A\"}, {\"id\": 12, \"pentryexecstatus\": \"A\"}]}, {\"id\": 2, \"billstatus\": \"B\"}]}"));
    }

    @Test
    void listAuditRefreshesAndTellsOutcome() {
        FormRuntime list = FormRuntime.open(FormRuntime.parameter("bos_list", "pdm_bom_eco", null, null, null),
            ECNNewPlugin.class.getName());
        // Both bills are selected in the list control billlistap before the audit runs.
        list.select("billlistap", 1L, 2L);
        list.operate("audit");
        // The refresh is recorded before the tip, and the tip counts both bills.
        assertEquals("[list billlistap refreshed: pdm_bom_eco [] -> 2 records, tip: 审核成功2张工程变更单。]",
            FormRuntime.shown().toString());
        // The audit moved bill 2 from status B to C in Store.
        assertEquals("C", Store.get("pdm_bom_eco", 2L).getString("billstatus"));
    }

    @Test
    void billAuditTakesExecutionFromStoredBill() {
        FormRuntime bill = FormRuntime.open(FormRuntime.parameter("pdm_bom_eco", null, null, null, 1L),
            ECNNewPlugin.class.getName());
        // the audit's execution writes the stored rows while the bill is open
        DynamicObject row = Store.get("pdm_bom_eco", 1L).getDynamicObjectCollection("pentry").get(1);
        row.set("pentryexecstatus", "B");
        row.set("pentryexecdate", "2024-03-05");
        bill.operate("audit");
        // Row 0, unchanged in Store, stays A. Row 1 takes B and the stored date, so the audit read
        // the rows back from Store rather than keeping the form's values.
        assertEquals("A", bill.getModel().getValue("pentryexecstatus", 0));
        assertEquals("B", bill.getModel().getValue("pentryexecstatus", 1));
        assertEquals(row.getDate("pentryexecdate"), bill.getModel().getValue("pentryexecdate", 1));
    }

    @Test
    void failedAuditShowsItsMessage() {
        // The list opens without the plugin because only throwMsg is under test.
        FormRuntime list = FormRuntime.open(FormRuntime.parameter("bos_list", "pdm_bom_eco", null, null, null));
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        // The result fails with no message set, so the fixed failure text is shown. The second
        // call shows the message set on the next line.
        ECNAfterAuditUtils.throwMsg(new AfterDoOperationEventArgs(list, "audit", result), list);
        result.setMessage("单据未提交");
        ECNAfterAuditUtils.throwMsg(new AfterDoOperationEventArgs(list, "audit", result), list);
        assertEquals("[message: 审核失败。, message: 单据未提交]", FormRuntime.shown().toString());
    }
}
