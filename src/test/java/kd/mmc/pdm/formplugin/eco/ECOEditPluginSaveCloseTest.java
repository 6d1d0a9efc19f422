/*
 * Tests the ECO edit plugin on stored bills. Row clicks cache the child ECO's edits and show them
 * again when the row is reselected. Pick lists are filtered per row. Saving writes each row's ECO
 * record, merged with the child edits, before the bill, and deletes the ECO of a removed row.
 * Closing a draft with unsaved child edits asks first, and releasing the page clears the local
 * cache of its ECOs. Store.written records the write order that the save test checks.
 */
package kd.mmc.pdm.formplugin.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormRuntime;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.Store;

/** ECO bill: switching product rows, pick list filters, saving the ECO records and the close check. */
class ECOEditPluginSaveCloseTest {

    /** A BOM change bill 500 (row 0 with stored ECO 700, row 1 without) and a route change bill 600. */
    private static final String DATA = "{\"bos_org\": [{\"id\": 1}], \"bd_material\": [{\"id\": 1}, {\"id\": 2}, {\"id\": 3}],"
        + "\"bd_materialmftinfo\": [{\"id\": 21, \"masterid\": 1, \"createorg\": 1}, {\"id\": 22, \"masterid\": 2, \"createorg\": 1}],"
        + "\"pdm_bomtype\": [{\"id\": 10, \"purpose\": \"A\", \"bomversionrule\": 50}], \"pdm_bomversionrule\": [{\"id\": 50}],"
        + "\"bd_bomversion_new\": [{\"id\": 40, \"material\": 1, \"type\": \"A\"}], \"pdm_ecotype\": [{\"id\": 30}],"
        + "\"pdm_mftbom\": [{\"id\": 100, \"createorg\": 1}, {\"id\": 101, \"number\": \"BOM-2\", \"createorg\": 1}],"
        + "\"pdm_route\": [{\"id\": 200, \"createorg\": 1}, {\"id\": 201, \"number\": \"R-2\", \"createorg\": 1}],"
        + "\"pdm_ecobom\": [{\"id\": 700, \"number\": \"BOM-1\", \"name\": \"kept\", \"entry\": [{\"id\": 7001, \"entrymaterial\": 22, "
        + "\"entryqtynumerator\": 1}]}, {\"id\": 701}],"
        + "\"pdm_ecoroute\": [{\"id\": 800, \"number\": \"R-1\", \"processentry\": [{\"id\": 8001, \"entrymode\": \"A\"}]}],"
        + "\"pdm_bom_eco\": [{\"id\": 500, \"billno\": \"ECO-1\", \"billstatus\": \"A\", \"org\": 1, \"changetype\": \"A\", \"pentry\": ["
        + "{\"id\": 5001, \"pentrybom\": 100, \"bomtype\": 10, \"proentrymaterialid\": 1, \"pentryoldversion\": 40, \"ecobomid\": 700,"
        + " \"entryversioncontrol\": \"D\"},"
        + "{\"id\": 5002, \"pentrybom\": 101, \"bomtype\": 10, \"proentrymaterial\": 22, \"proentrymaterialid\": 2, \"ecotype\": 30,"
        + " \"entryversioncontrol\": \"B\"}]},"
        + "{\"id\": 600, \"billstatus\": \"A\", \"org\": 1, \"changetype\": \"B\", \"pentry\": [{\"id\": 6001, \"pentryroute\": 200,"
        + " \"proentrymaterialid\": 1, \"ecorouteid\": 800, \"entryversioncontrol\": \"A\"}, {\"id\": 6002, \"pentryroute\": 201,"
        + " \"proentrymaterialid\": 3, \"entryversioncontrol\": \"A\"}]}]}";

    @BeforeEach
    void setUp() {
        Store.clear();
        FormRuntime.reset();
        Store.load(JSON.parseObject(DATA));
    }

    /**
     * A stored bill opens in the edit form, and its first product row's ECO shows in the child.
     */
    private static FormRuntime open(long billId) {
        return FormRuntime.open(FormRuntime.parameter("pdm_bom_eco", null, null, null, billId),
            ECOEditPlugin.class.getName());
    }

    /** The child page in container entryinfo. */
    private static FormRuntime child(FormRuntime bill) {
        // The page cache key mmc_eco_entryinfo gives the page id of the child form in the
        // entryinfo container.
        return (FormRuntime) bill.getView(bill.getPageCache().get("mmc_eco_entryinfo"));
    }

    private static String last() {
        return FormRuntime.shown().get(FormRuntime.shown().size() - 1);
    }

    /**
     * On bill 500: edits row 0's ECO 700, clicks row 1 (its new ECO shows) and adds a component
     * there. Returns the new ECO's id.
     */
    private static long editBothRows(FormRuntime bill) {
        // The child first shows row 0's stored ECO 700, so this edit changes 700's component row
        // 0.
        child(bill).edit("entryqtynumerator", 5, 0);
        bill.rowClick("pentry", 1);
        // Row 1 has no stored ECO, so clicking it creates a new one and writes its id into
        // ecobomid. The child opens that ECO in ADDNEW status, numbered after BOM 101.
        long newEco = bill.getModel().getEntryRowEntity("pentry", 1).getLong("ecobomid");
        assertEquals("ADDNEW BOM-2 " + newEco, child(bill).getFormShowParameter().getStatus() + " "
            + child(bill).getModel().getValue("number") + " " + child(bill).getModel().getDataEntity().getLong("id"));
        // addRow returns the index of the new child row, which then gets material info 22.
        child(bill).edit("entrymaterial", 22, child(bill).addRow("entry"));
        return newEco;
    }

    @Test
    void rowClickCachesChildEditsAndShowsThemAgain() {
        FormRuntime bill = open(500);
        editBothRows(bill);
        // Going back to row 0 restores ECO 700 from the cache with quantity 5, not the stored 1.
        bill.rowClick("pentry", 0);
        assertEquals(700L, child(bill).getModel().getDataEntity().getLong("id"));
        assertEquals(5, child(bill).getModel().getEntryRowEntity("entry", 0).getInt("entryqtynumerator"));
        int shown = FormRuntime.shown().size();
        // Clicking the row that is already current shows no form again.
        bill.rowClick("pentry", 0);
        assertEquals(shown, FormRuntime.shown().size());
        bill.rowClick("pentry", 1);
        // The new ECO's added component is still there after the round trip.
        assertEquals(1, child(bill).getModel().getEntryRowCount("entry"));
    }

    @Test
    void storedEcoOpensInEditOnDraftsAndInViewOtherwise() {
        // Row 1 now points at stored ECO 701. On a draft (A) the ECO opens in EDIT, and once the
        // bill is B it opens in VIEW.
        Store.get("pdm_bom_eco", 500).getDynamicObjectCollection("pentry").get(1).set("ecobomid", 701);
        open(500).rowClick("pentry", 1);
        assertTrue(last().matches("form shown: pdm_ecobom status=EDIT show=InContainer in=entryinfo pageId=\\w+ pkId=701"));
        Store.get("pdm_bom_eco", 500).set("billstatus", "B");
        open(500).rowClick("pentry", 1);
        assertTrue(last().matches("form shown: pdm_ecobom status=VIEW show=InContainer in=entryinfo pageId=\\w+ pkId=701"));
    }

    @Test
    void pickListsAreFiltered() {
        FormRuntime bill = open(500);
        // The new version list for row 0 leaves out its old version 40. It is limited to material
        // 1, type A and rule 50, taken from BOM type 10.
        assertEquals("[id != 40, material = 1, type = 'A', bomversionrule = 50]",
            bill.f7("pentrynewversion", 0).getListFilterParameter().toString());
        // The BOM list for row 1 is limited both to and away from the bill's BOMs 100 and 101. It
        // also requires type 10, audited status, enabled, an ECN-updatable type of purpose A or C,
        // and org 1.
        assertEquals("[id in (100,101), id not in (100,101), type = 10, status = 'C', enable = '1', type.isecnupdate = true,"
            + " type.purpose in ('A','C'), createorg = 1]", bill.f7("pentrybom", 1).getListFilterParameter().toString());
        // The BOM type filter differs between rows: purpose A only on row 0, and A or C on row 1.
        assertEquals("[purpose = 'A']", bill.f7("bomtype", 0).getListFilterParameter().toString());
        assertEquals("[purpose in ('A','C')]", bill.f7("bomtype", 1).getListFilterParameter().toString());
        assertEquals("[configproperties in ('','1')]", bill.f7("proentrymaterialid", 1).getListFilterParameter().toString());
        // The BOM bill's ECO type list is unfiltered, while the route bill's list below is limited
        // to statustype A.
        assertEquals("[]", bill.f7("ecotype", 1).getListFilterParameter().toString());
        FormRuntime route = open(600);
        assertEquals("[id in (200,201), id not in (200,201), status = 'C', enable = '1', processtype = 'A', createorg = 1]",
            route.f7("pentryroute", 1).getListFilterParameter().toString());
        // The route version list for row 1 uses that row's material 3 and type B.
        assertEquals("[material = 3, type = 'B']", route.f7("pentrynewrtversion", 1).getListFilterParameter().toString());
        assertEquals("[statustype = 'A']", route.f7("ecotype", 1).getListFilterParameter().toString());
    }

    @Test
    void saveWritesEcoRecordsBeforeTheBillThenSubmitAndAudit() {
        FormRuntime bill = open(500);
        long newEco = editBothRows(bill);
        bill.operate("save");
        // Both ECO records are written before the bill: 700 first, then the new ECO.
        assertEquals("[pdm_ecobom[700], pdm_ecobom[" + newEco + "], pdm_bom_eco[500]]", Store.written().toString());
        DynamicObject merged = Store.get("pdm_ecobom", 700);
        // The merged ECO 700 keeps quantity 5 and takes org 1, type 10 from the row's BOM type,
        // and product no 1.
        assertEquals("5 1 10 1", merged.getDynamicObjectCollection("entry").get(0).getInt("entryqtynumerator") + " "
            + merged.getLong("createorg") + " " + merged.getLong("type") + " " + merged.getInt("productno"));
        DynamicObject added = Store.get("pdm_ecobom", newEco).getDynamicObjectCollection("entry").get(0);
        // The added component takes material 2, the master of mft info 22, and entry sequence 1.
        assertEquals("2 1", added.getLong("entrymaterialid") + " " + added.getInt("entryseq"));
        // After the save the child stays in ADDNEW with the same id.
        assertEquals("ADDNEW " + newEco, child(bill).getFormShowParameter().getStatus() + " "
            + child(bill).getModel().getDataEntity().getLong("id"));

        bill.operate("submit");
        // Submitting sets status B, hides the new-row button and switches the child to VIEW.
        assertEquals("B", Store.get("pdm_bom_eco", 500).getString("billstatus"));
        assertEquals(false, bill.getStates().get("visible:acptbi_pentry_new"));
        assertEquals(kd.bos.bill.OperationStatus.VIEW, child(bill).getFormShowParameter().getStatus());
        bill.operate("audit");
        assertEquals("tip: \u5ba1\u6838\u6210\u529f1\u5f20\u5de5\u7a0b\u53d8\u66f4\u5355\u3002", last());
    }

    @Test
    void saveMergesRouteProcessRowsAndDeletesDroppedRowsEco() {
        FormRuntime route = open(600);
        // This edits the mode of process row 0 in ECO route 800, and the save merges it into the
        // stored record.
        child(route).edit("entrymode", "B", 0);
        route.operate("save");
        assertEquals("B", Store.get("pdm_ecoroute", 800).getDynamicObjectCollection("processentry").get(0)
            .getString("entrymode"));
        // Deleting product row 0 and saving also deletes its ECO route 800 from Store.
        route.deleteRows("pentry", 0);
        route.operate("save");
        assertNull(Store.get("pdm_ecoroute", 800));
    }

    @Test
    void subReplaceRowTakesGroupOfItsMainRow() {
        FormRuntime bill = open(500);
        FormRuntime child = child(bill);
        // Row 0 becomes a mode C row for BOM entry 9, with ref no R1 and group G1. The added sub
        // row, mode B, points at the same BOM entry 9.
        child.edit("entrymode", "C", 0);
        child.edit("entrybomentryid", 9, 0);
        child.edit("entryrefno", "R1", 0);
        child.edit("entrygroupno", "G1", 0);
        int sub = child.addRow("entry");
        child.edit("entrymode", "B", sub);
        child.edit("entrybomentryid", 9, sub);
        bill.operate("save");
        // After the save the sub row takes R1 and G1 from the row sharing its BOM entry, and gets
        // sequence 2.
        DynamicObject row = Store.get("pdm_ecobom", 700).getDynamicObjectCollection("entry").get(1);
        assertEquals("R1 G1 2", row.getString("entryrefno") + " " + row.getString("entrygroupno") + " "
            + row.getInt("entryseq"));
    }

    @Test
    void closeWithChildChangeAsksAndFollowsTheAnswer() {
        FormRuntime bill = open(500);
        // Closing with an unsaved child quantity edit asks continue_close, listing row #1's
        // changed field after the ECO's BOM number. Cancel keeps the bill open and Yes closes it.
        child(bill).edit("entryqtynumerator", 5, 0);
        bill.close();
        assertTrue(last().startsWith("confirm [continue_close] OKCancel: \u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9"));
        assertTrue(last().endsWith(" | BOM\u7f16\u7801\u4e3a\u201cBOM-1\u201d\u7684\u7ec4\u4ef6\u4fe1\u606f #1: entryqtynumerator"
            + " buttons={2=\u8fd4\u56de\u7f16\u8f91, 6=\u76f4\u63a5\u9000\u51fa}"));
        FormRuntime.answer("continue_close", MessageBoxResult.Cancel);
        assertTrue(bill.isOpen());
        bill.close();
        FormRuntime.answer("continue_close", MessageBoxResult.Yes);
        assertFalse(bill.isOpen());
    }

    @Test
    void childEditLeftByRowSwitchAsksOnCloseUntilSaved() {
        Store.get("pdm_bom_eco", 500).getDynamicObjectCollection("pentry").get(1).set("ecobomid", 701);
        FormRuntime bill = open(500);
        // The edit to ECO 700 is left in the cache when row 1 is clicked, yet closing still lists
        // it.
        child(bill).edit("entryqtynumerator", 5, 0);
        bill.rowClick("pentry", 1);
        bill.close();
        assertTrue(last().endsWith(" | \u7ec4\u4ef6\u4fe1\u606f #1: entryqtynumerator"
            + " buttons={2=\u8fd4\u56de\u7f16\u8f91, 6=\u76f4\u63a5\u9000\u51fa}"));
        FormRuntime.answer("continue_close", MessageBoxResult.Yes);
        assertFalse(bill.isOpen());
        bill = open(500);
        // The same edit followed by a save leaves nothing pending, so the close goes through at
        // once.
        child(bill).edit("entryqtynumerator", 6, 0);
        bill.rowClick("pentry", 1);
        bill.operate("save");
        bill.close();
        assertEquals("form closed: pdm_bom_eco", last());
    }

    @Test
    void closeCheckBranches() {
        // A header change names the ECO in place of the header tag.
        FormRuntime bill = open(500);
        child(bill).edit("name", "new", 0);
        bill.close();
        assertTrue(last().endsWith(" | BOM\u7f16\u7801\u4e3a\u201cBOM-1\u201d\u7684\u7ec4\u4ef6\u4fe1\u606f\u3002: name"
            + " buttons={2=\u8fd4\u56de\u7f16\u8f91, 6=\u76f4\u63a5\u9000\u51fa}"));
        // Nothing changed, or a bill that is not a draft: closes at once.
        FormRuntime.reset();
        // An unchanged bill closes without asking.
        open(500).close();
        assertEquals("form closed: pdm_bom_eco", last());
        // A bill that is no longer a draft closes without asking, even with a child edit pending.
        Store.get("pdm_bom_eco", 500).set("billstatus", "B");
        bill = open(500);
        child(bill).edit("entryqtynumerator", 5, 0);
        bill.close();
        assertFalse(bill.isOpen());
    }

    @Test
    void pageReleaseClearsLocalCacheOfTheBillsEcos() {
        // The SerializeCacheType parameter set to lccache makes ECOs go to the local cache, keyed
        // by ECO id.
        Store.load(JSON.parseObject("{\"pdm_paramset\": [{\"number\": \"SerializeCacheType\", \"value\": \"lccache\"}]}"));
        FormRuntime bill = open(500);
        bill.rowClick("pentry", 1);
        // Leaving row 0 cached ECO 700 in the local cache, and releasing the closed page removes
        // it.
        assertNotNull(ECNLocalCacheUtils.deSerializeFromBase64("700", "lccache"));
        bill.close();
        bill.release();
        assertNull(ECNLocalCacheUtils.deSerializeFromBase64("700", "lccache"));
    }
}
