/*
 * After an audit, refreshes what the user sees of the engineering change bill. On a list, the list
 * is reloaded and ECNAfterAuditUtils.throwMsg is given the operation event and view. On a single
 * bill form, the bill is re-read from "pdm_bom_eco", and each "pentry" row takes its stored
 * execution status and date, matched by entry key. Other operations are ignored.
 */
package kd.mmc.pdm.formplugin.eco;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ECNNewPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(ECNNewPlugin.class);


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opr = e.getOperateKey();
        if (opr.equalsIgnoreCase("audit")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // A list show parameter means the plugin runs on the list, so there is no single bill
            // model to update.
            if (formShowParameter instanceof ListShowParameter) {
                //reload list view
                BillList list = (BillList) this.getView().getControl("billlistap");
                list.refresh();
                ECNAfterAuditUtils.throwMsg(e, this.getView());
            } else {
                IDataModel dm = this.getModel();
                DynamicObject data = dm.getDataEntity();
                if (data != null) {
                    // Re-queries the saved bill because the audit changed the execution fields on
                    // the server, not in this form's model.
                    QFilter qFilter = new QFilter("id", "=", data.getPkValue());
                    // The aliases make each query row one entry with "entryid", "pentryexecstatus"
                    // and "pentryexecdate".
                    String selectFields = "id,pentry.id entryid, pentry.pentryexecstatus pentryexecstatus, pentry.pentryexecdate pentryexecdate";
                    DynamicObjectCollection newDatas = QueryServiceHelper.query("pdm_bom_eco", selectFields, new QFilter[]{qFilter});
                    // If nothing is found, the model is left unchanged.
                    if (newDatas == null || newDatas.isEmpty()) {
                        return;
                    }
                    DynamicObjectCollection pentrys = dm.getEntryEntity("pentry");
                    for (int i = 0; i < pentrys.size(); i++) {
                        DynamicObject pentry = pentrys.get(i);
                        // Keys are compared as text, ignoring case, so a Long key matches the
                        // queried value through its string form.
                        String entryID = String.valueOf(pentry.getPkValue());
                        for (DynamicObject newData : newDatas) {
                            if (entryID.equalsIgnoreCase(newData.getString("entryid"))) {
                                // Passing row index i writes to that entry row and not to the
                                // header.
                                dm.setValue("pentryexecstatus", newData.get("pentryexecstatus"), i);
                                dm.setValue("pentryexecdate", newData.get("pentryexecdate"), i);
                                // Stops at the first match because entry ids are unique within one
                                // bill.
                                break;
                            }
                        }
                    }

                }
            }
        }
    }


}
