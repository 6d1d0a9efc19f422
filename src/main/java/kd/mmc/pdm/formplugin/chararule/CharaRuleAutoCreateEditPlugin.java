/*
 * Keeps the "formula" field in step with the condition rows of "entryentity" while the header
 * "type" is "1" or "2". Editing a bracket, feature, compare, value or link cell, or deleting rows,
 * rebuilds the whole rule text from all current rows through CharaRuleAutoCreateBusiness. The
 * result is written to "formula" and that field is refreshed on screen. For any other type, the
 * formula is left untouched.
 */
package kd.mmc.pdm.formplugin.chararule;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.business.proconfig.charaRule.CharaRuleAutoCreateBusiness;

public class CharaRuleAutoCreateEditPlugin extends AbstractFormPlugin  {

    @Override
    public void propertyChanged(final PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        ChangeData[] changeSet = evt.getChangeSet();
        String propName =evt.getProperty().getName();
        // Handles each changed row in turn. Every pass rebuilds the formula from the full
        // collection, so n changed rows produce the same formula n times.
        for (int i = 0; i < changeSet.length; i++) {
            this.propertyChanged(changeSet[i], propName);
        }
    }

    private void propertyChanged(final ChangeData changeData, final String propName) {
        IDataModel model = this.getModel();
        String type = (String)model.getValue("type");
        // Only types "1" and "2" get an automatic formula; a null type also returns here.
        if ( !"1".equals(type) && !"2".equals(type) ) {
            return;
        }
        // Changes to any other field leave the formula as it is.
        if (!"leftbracket".equals(propName)
            && !"featureid".equals(propName)
            && !"compare".equals(propName)
            && !"value".equals(propName)
            && !"rightbracket".equals(propName)
            && !"link".equals(propName) ) {
            return;
        }

        // The rule is derived from every row, not only the edited one, so the result stays
        // consistent when rows are reordered or edited in any order.
        DynamicObjectCollection entryCol =model.getEntryEntity("entryentity");
        String rule = CharaRuleAutoCreateBusiness.getInstance().autoCreateRule(entryCol);
        model.setValue("formula", rule);
        // setValue alone changes the model; updateView pushes the new formula to the client.
        this.getView().updateView("formula");
    }

    @Override
    public void afterDeleteRow(final AfterDeleteRowEventArgs e) {
        IDataModel model = this.getModel();
        String type = (String)model.getValue("type");
        if ( !"1".equals(type) && !"2".equals(type) ) {
            return;
        }
        int[] indexArray = e.getRowIndexs();
        // Rebuilds only when at least one row was actually removed.
        if (indexArray.length > 0) {
            DynamicObjectCollection entryCol =model.getEntryEntity("entryentity");
            String rule = CharaRuleAutoCreateBusiness.getInstance().autoCreateRule(entryCol);
            model.setValue("formula", rule);
            this.getView().updateView("formula");
        }
    }
}
