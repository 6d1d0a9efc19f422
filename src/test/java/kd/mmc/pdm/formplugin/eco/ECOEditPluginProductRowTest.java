/*
 * Tests how the ECO edit plugin builds and edits product rows on a BOM engineering change bill. A
 * new bill opened with ids 100 gets one product row filled from that BOM. Product rows are added,
 * inserted and deleted, and each row's ECO is cached in the page cache under its id text. Picks
 * from BOM, route and material lists fill rows and the ECO shown in the entryinfo child form.
 * Edits of the valid date, ECO type or change type ask first, and act only on Yes.
 */
package kd.mmc.pdm.formplugin.eco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormRuntime;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.Store;

/** ECO bill: a new ECO from a BOM, product rows, pick lists and edits of product-row fields. */
class ECOEditPluginProductRowTest {

    /**
     * Material 1 enables versions, and mft infos 11 and 12 are main products while 13 is not.
     * Version 41 belongs to rule 31, while version 44 is earlier but has no rule. Version 43 is of
     * type B. Version 45 carries the bill number ECO-001. ECO type 51 is the default and adjusts
     * act time; 52 does not. BOM 102 has aux property 71. The code rule numbers BOMs with prefix
     * BOM- and four serial digits.
     */
    private static final String DATA = "{'bos_org': [{'id': 1, 'number': 'O1'}], 'bd_measureunit': [{'id': 10}],"
        + "'bd_material': [{'id': 1, 'number': 'P1', 'baseunit': 10, 'isenablematerialversion': true},"
        + " {'id': 2, 'number': 'P2', 'baseunit': 10}, {'id': 3, 'number': 'P3', 'baseunit': 10}],"
        + "'bd_materialmftinfo': [{'id': 11, 'masterid': 1, 'createorg': 1, 'ismainproduct': true},"
        + " {'id': 12, 'masterid': 2, 'createorg': 1, 'ismainproduct': true}, {'id': 13, 'masterid': 3, 'createorg': 1}],"
        + "'pdm_bomversionrule': [{'id': 31}], 'pdm_bomtype': [{'id': 21, 'purpose': 'A', 'bomversionrule': 31}],"
        + "'bd_bomversion_new': [{'id': 41, 'number': 'V1', 'material': 1, 'type': 'A', 'enable': '1',"
        + " 'bomversionrule': 31, 'effectdate': '2024-01-01'}, {'id': 44, 'number': 'V0', 'material': 1, 'type': 'A',"
        + " 'enable': '1', 'effectdate': '2023-01-01'}, {'id': 42, 'material': 2, 'type': 'A', 'enable': '1'},"
        + " {'id': 43, 'material': 1, 'type': 'B', 'enable': '1'},"
        + " {'id': 45, 'material': 1, 'type': 'A', 'ecnbillno': 'ECO-001'}],"
        + "'pdm_ecotype': [{'id': 51, 'number': 'ET1', 'enable': '1', 'isdefault': true, 'statustype': 'A',"
        + " 'adjustacttime': true, 'createorg': 1}, {'id': 52, 'number': 'ET2', 'enable': '1', 'statustype': 'A'}],"
        + "'bd_auxproperty': [{'id': 71}],"
        + "'pdm_mftbom': [{'id': 100, 'number': 'BOM-P1', 'createorg': 1, 'type': 21, 'version': 41, 'material': 11,"
        + " 'materialid': 1}, {'id': 101, 'number': 'BOM-P2', 'createorg': 1, 'type': 21, 'version': 42, 'material': 12,"
        + " 'materialid': 2}, {'id': 102, 'number': 'BOM-P2B', 'createorg': 1, 'type': 21, 'version': 42,"
        + " 'material': 12, 'materialid': 2, 'auxproperty': 71}],"
        + "'pdm_route': [{'id': 200, 'number': 'RT-P1', 'name': 'Route P1', 'createorg': 1, 'material': 1,"
        + " 'routeversion': 43, 'processtype': 'A'}],"
        + "'bos_coderule': [{'id': 81, 'bizobjectid': 'pdm_mftbom', 'enable': '1', 'prefix': 'BOM-', 'seriallength': 4}]}";

    /** A stored draft bill whose product row has a stored ECO BOM with new (A), changed (B) and co-product (C) rows. */
    private static final String BILL = "{'pdm_bom_eco': [{'id': 500, 'billno': 'ECO-001', 'billstatus': 'A', 'org': 1,"
        + " 'changetype': 'A', 'pentry': [{'id': 501, 'pentrybom': 100, 'bomtype': 21, 'proentrymaterial': 11,"
        + " 'proentrymaterialid': 1, 'ecotype': 51, 'pentryvaliddate': '2025-01-10', 'ecobomid': 600}]}],"
        + "'pdm_ecobom': [{'id': 600, 'number': 'BOM-P1', 'materialid': 1, 'entry': ["
        + " {'id': 601, 'entrymode': 'A', 'entryvaliddate': '2025-01-10', 'acttime': '2025-01-20'},"
        + " {'id': 602, 'entrymode': 'B', 'entryvaliddate': '2025-01-10', 'acttime': '2025-01-10'}],"
        + " 'copentry': [{'id': 603, 'copentrymode': 'C'}]}]}";

    @BeforeEach
    void setUp() {
        Store.clear();
        FormRuntime.reset();
        Store.load(JSON.parseObject(DATA));
    }

    /**
     * The ids custom parameter names the BOM to build the new bill from. Without a pkId the bill
     * opens in ADDNEW status; with one it loads that stored bill.
     */
    private static FormRuntime open(Object ids, Object pkId) {
        return FormRuntime.open(FormRuntime.parameter("pdm_bom_eco", null,
            ids == null ? null : Collections.singletonMap("ids", ids), pkId == null ? "ADDNEW" : null, pkId), ECOEditPlugin.class.getName());
    }

    private static FormRuntime openStoredBill() {
        // BILL is loaded on top of DATA, so the stored bill 500 can refer to BOM 100, type 21 and
        // ECO type 51.
        Store.load(JSON.parseObject(BILL));
        return open(null, 500L);
    }

    private static IFormView child(FormRuntime bill) {
        // The page cache key mmc_eco_entryinfo holds the page id of the child form in the
        // entryinfo container.
        return bill.getView(bill.getPageCache().get("mmc_eco_entryinfo"));
    }

    /** The ECO cached in the page cache for the product row. */
    private static DynamicObject cachedEco(FormRuntime bill, int row, String idField) {
        // The row's id field value, as text, is the page cache key. The cached text is Base64 and
        // is read back with ECNLocalCacheUtils in the pgcache mode.
        String text = bill.getPageCache().get(String.valueOf(bill.getModel().getValue(idField, row)));
        return text == null ? null : ECNLocalCacheUtils.deSerializeFromBase64(text, "pgcache");
    }

    private static Object id(Object basedata) {
        return basedata == null ? null : ((DynamicObject) basedata).getPkValue();
    }

    private static String last() {
        List<String> shown = FormRuntime.shown();
        return shown.get(shown.size() - 1);
    }

    @Test
    void newEcoFromBomBuildsOneProductRowAndShowsItsEcoBom() {
        // The bill is opened as new from BOM 100, so its header and single product row are taken
        // from that BOM.
        FormRuntime bill = open(100, null);
        IDataModel dm = bill.getModel();
        assertEquals(1L, id(dm.getValue("org")));
        assertEquals(21L, id(dm.getValue("type")));
        assertEquals("A", dm.getValue("changetype"));
        assertEquals(1, dm.getEntryRowCount("pentry"));
        List<Object> row = new ArrayList<>();
        for (String f : new String[] {"pentrybom", "bomtype", "proentrymaterial", "proentrymaterialid",
            "pentryoldversion", "ecotype"}) {
            row.add(id(dm.getValue(f, 0)));
        }
        // The row holds, in order, BOM 100, its type 21, mft info 11, material 1, the BOM's
        // version 41 as old version, and the default ECO type 51.
        assertEquals("[100, 21, 11, 1, 41, 51]", row.toString());
        assertEquals("A", dm.getValue("pentryexecmode", 0));
        // The valid date defaults to the current day. Both sides are formatted to the day so that
        // the time of day does not matter.
        assertEquals(String.format("%tF", new java.util.Date()), String.format("%tF", dm.getValue("pentryvaliddate", 0)));
        assertEquals("pdm_ecobom", child(bill).getFormShowParameter().getFormId());
        assertEquals("entryinfo", child(bill).getFormShowParameter().getOpenStyle().getTargetKey());
    }

    @Test
    void productRowsAreAddedInsertedAndDeletedWithTheirCachedEco() {
        FormRuntime bill = open(100, null);
        // With no product row selected, delete removes nothing and only shows a tip.
        bill.click("acptbi_pentry_delete");
        assertEquals("tip: \u8bf7\u9009\u62e9\u4e00\u884c\u4ea7\u54c1\u3002", last());
        // A new row also gets the default ECO type 51 and a valid date.
        bill.click("acptbi_pentry_new");
        assertEquals(51L, id(bill.getModel().getValue("ecotype", 1)));
        assertNotNull(bill.getModel().getValue("pentryvaliddate", 1));
        // Clicking row 0 caches its ECO in the page cache. The id is read first so that the cache
        // entry can be checked after the row is gone.
        bill.rowClick("pentry", 0);
        String ecoId = String.valueOf(bill.getModel().getValue("ecobomid", 0));
        assertEquals("BOM-P1", cachedEco(bill, 0, "ecobomid").getString("number"));
        bill.select("pentry", 0);
        // Insert puts a blank row above the selected row 0, so the BOM-P1 row moves to index 1 and
        // row 0 is empty.
        bill.click("acptbi_pentry_insert");
        assertEquals(3, bill.getModel().getEntryRowCount("pentry"));
        assertNull(bill.getModel().getValue("pentrybom", 0));
        bill.select("pentry", 1);
        // Deleting index 1 removes the BOM-P1 row and its page cache entry, leaving the two blank
        // rows.
        bill.click("acptbi_pentry_delete");
        assertEquals(2, bill.getModel().getEntryRowCount("pentry"));
        assertNull(bill.getModel().getValue("pentrybom", 1));
        assertNull(bill.getPageCache().get(ecoId));
    }

    @Test
    void pickedBomsFillRowsAndTheSelectedRowGetsItsEcoBom() {
        FormRuntime bill = open(100, null);
        bill.click("acptbi_pentry_new");
        bill.rowClick("pentry", 1);
        // The pick list for row 1 excludes BOM 100, which row 0 already uses.
        ListShowParameter f7 = bill.f7("pentrybom", 1);
        assertTrue(f7.getListFilterParameter().getQFilters().toString().contains("id not in (100)"));
        // Picking two BOMs fills row 1 with the first and appends row 2 for the second.
        bill.closedCallBack("pdm_bom", FormRuntime.rows(101L, 102L));
        IDataModel dm = bill.getModel();
        assertEquals(101L, id(dm.getValue("pentrybom", 1)));
        assertEquals(102L, id(dm.getValue("pentrybom", 2)));
        // BOM 102's aux property 71 and its mft info 12 are copied into row 2.
        assertEquals(71L, id(dm.getValue("bomauxproperty", 2)));
        assertEquals(12L, id(dm.getValue("proentrymaterial", 2)));
        DynamicObject eco = cachedEco(bill, 1, "ecobomid");
        assertEquals("BOM-P2", eco.getString("number"));
        // The child form shows the ECO of row 1, the row that was clicked before the pick.
        assertEquals(eco.getPkValue(), child(bill).getModel().getDataEntity().getPkValue());
        // Picking BOM 100 again is refused with a tip naming its number.
        bill.closedCallBack("pdm_bom", FormRuntime.rows(100L));
        assertEquals("tip: BOM-P1已存在,请勿重复选择。", last());
    }

    @Test
    void routePickAndProductPickFillTheRowAndItsEcoRoute() {
        FormRuntime bill = open(null, null);
        bill.edit("org", 1, -1);
        // Change type B makes the bill a route change, so the route pick fills the row.
        bill.edit("changetype", "B", -1);
        bill.click("acptbi_pentry_new");
        bill.rowClick("pentry", 0);
        // Route 200 gives its name, the mft info 11 of its material 1, and its version 43 as old
        // route version. The child shows the ECO route, numbered after the route.
        bill.closedCallBack("pdm_route", FormRuntime.rows(200L));
        IDataModel dm = bill.getModel();
        assertEquals("Route P1", dm.getValue("pentryroutename", 0));
        assertEquals(11L, id(dm.getValue("proentrymaterial", 0)));
        assertEquals(43L, id(dm.getValue("pentryoldrtversion", 0)));
        assertEquals("RT-P1", child(bill).getModel().getValue("number"));
        // A product pick of material 2 replaces the row's mft info with 12 and also updates the
        // cached ECO route's material.
        bill.closedCallBack("bd_materialinfo", FormRuntime.rows(2L));
        assertEquals(12L, id(dm.getValue("proentrymaterial", 0)));
        assertEquals(2L, id(cachedEco(bill, 0, "ecorouteid").get("material")));
    }

    @Test
    void validDateAsksBeforeDroppingChangedComponents() {
        FormRuntime bill = openStoredBill();
        // Moving the valid date on the stored bill asks first. Cancel puts back the old date.
        bill.edit("pentryvaliddate", "2025-02-01", 0);
        FormRuntime.answer("pentryvaliddate", MessageBoxResult.Cancel);
        assertEquals("2025-01-10", String.format("%tF", bill.getModel().getValue("pentryvaliddate", 0)));
        // a later edit is heard again and asks again
        bill.edit("pentryvaliddate", "2025-02-01", 0);
        assertTrue(last().startsWith("confirm [pentryvaliddate]"));
        // Yes drops the changed (B) component row and the co-product (C) row, and keeps the new
        // (A) row. That row's valid date and act time both take the new date.
        FormRuntime.answer("pentryvaliddate", MessageBoxResult.Yes);
        IDataModel sub = child(bill).getModel();
        assertEquals(1, sub.getEntryRowCount("entry"));
        assertEquals(0, sub.getEntryRowCount("copentry"));
        assertEquals("2025-02-01 2025-02-01", String.format("%tF %tF", sub.getValue("entryvaliddate", 0),
            sub.getValue("acttime", 0)));
    }

    @Test
    void ecoTypeWithoutActTimeAdjustmentAsksToMoveActTimes() {
        FormRuntime bill = openStoredBill();
        // ECO type 52 does not adjust act time, so the change asks first. Cancel restores 51.
        bill.edit("ecotype", 52, 0);
        FormRuntime.answer("ecotype", MessageBoxResult.Cancel);
        assertEquals(51L, id(bill.getModel().getValue("ecotype", 0)));
        bill.edit("ecotype", 52, 0);
        // Yes moves row 0's act time back to its valid date and disables the acttime field on that
        // child row.
        FormRuntime.answer("ecotype", MessageBoxResult.Yes);
        DynamicObjectCollection rows = child(bill).getModel().getEntryEntity("entry");
        assertEquals("2025-01-10", String.format("%tF", rows.get(0).getDate("acttime")));
        assertEquals(Boolean.FALSE, ((FormRuntime) child(bill)).getStates().get("enable:acttime#0"));
    }

    @Test
    void changeTypeYesRemovesRowsWithTheirStoredEcoAndNewVersions() {
        FormRuntime bill = open(100, null);
        // The bill number ECO-001 matches the ecnbillno of version 45, which marks 45 as a version
        // made by this bill.
        bill.edit("billno", "ECO-001", -1);
        bill.rowClick("pentry", 0);
        bill.edit("entryversioncontrol", "B", 0);
        bill.edit("pentrynewversion", 45, 0);
        // Saving writes the row's ECO BOM to Store, so the later delete can be checked there.
        bill.operate("save");
        Object ecoId = bill.getModel().getValue("ecobomid", 0);
        assertNotNull(Store.get("pdm_ecobom", ecoId));
        // A change-type edit asks first. Cancel keeps A.
        bill.edit("changetype", "B", -1);
        FormRuntime.answer("changetype", MessageBoxResult.Cancel);
        assertEquals("A", bill.getModel().getValue("changetype"));
        bill.edit("changetype", "B", -1);
        // Yes removes every product row, the saved ECO BOM and version 45. Version 41, which has
        // no bill number, stays, and the child switches to the ECO route form.
        FormRuntime.answer("changetype", MessageBoxResult.Yes);
        assertEquals(0, bill.getModel().getEntryRowCount("pentry"));
        assertNull(Store.get("pdm_ecobom", ecoId));
        assertNull(Store.get("bd_bomversion_new", 45L));
        assertNotNull(Store.get("bd_bomversion_new", 41L));
        assertEquals("pdm_ecoroute", child(bill).getFormShowParameter().getFormId());
    }

    @Test
    void productNeedsBomTypeAndMainProductAndInitialVersionTakesNumberAndVersion() {
        FormRuntime bill = open(null, null);
        bill.edit("org", 1, -1);
        bill.edit("changetype", "A", -1);
        bill.click("acptbi_pentry_new");
        bill.click("acptbi_pentry_new");
        bill.rowClick("pentry", 1);
        // Version control D on row 1, not the first row, is refused with a message. The same value
        // is accepted on row 0 below.
        bill.edit("entryversioncontrol", "D", 1);
        assertEquals("message: \u5f53\u524d\u7cfb\u7edf\u7684\u521d\u59cb\u7248\u672c\u53ea\u5141\u8bb8\u4f53\u73b0\u5728\u4ea7\u54c1\u5206\u5f55\u7684\u7b2c\u4e00\u884c\u5206\u5f55\u4e2d\u3002", last());
        // A product on a row without a BOM type is refused with a message naming row 2 (1-based),
        // and the value is cleared.
        bill.edit("proentrymaterialid", 1, 1);
        assertEquals("message: " + String.format("\u8bf7\u5f55\u5165BOM\u7c7b\u578b\uff0c\u518d\u586b\u5199\u7b2c%s\u884c\u4ea7\u54c1\u5206\u5f55\u4fe1\u606f\u3002", 2), last());
        assertNull(bill.getModel().getValue("proentrymaterialid", 1));
        bill.rowClick("pentry", 0);
        bill.edit("bomtype", 21, 0);
        bill.edit("entryversioncontrol", "D", 0);
        // Material 3's mft info 13 is not a main product, so the message names row 1 and number
        // P3.
        bill.edit("proentrymaterialid", 3, 0);
        assertEquals("message: " + String.format("\u7b2c%1$s\u884c\u4ea7\u54c1\u5206\u5f55\u7684\u7269\u6599%2$s\u6ca1\u6709\u7269\u6599\u751f\u4ea7\u4fe1\u606f,\u6216\u4e0d\u662f\u53ef\u4e3b\u4ea7\u54c1\u3002", 1, "P3"), last());
        bill.edit("proentrymaterialid", 1, 0);
        IDataModel dm = bill.getModel();
        assertEquals(11L, id(dm.getValue("proentrymaterial", 0)));
        // the earliest version of the BOM type's version rule, not the earlier one of another rule
        assertEquals(41L, id(dm.getValue("pentrynewversion", 0)));
        DynamicObject eco = cachedEco(bill, 0, "ecobomid");
        // The new ECO number comes from the code rule: prefix BOM- followed by serial 1 padded to
        // four digits.
        assertEquals("BOM-0001", eco.getString("number"));
        assertEquals(41L, id(eco.get("version")));
    }
}
