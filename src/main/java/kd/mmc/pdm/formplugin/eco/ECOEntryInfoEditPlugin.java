/*
 * Links the child page to its parent page's cache in both directions. On new data, the parent
 * cache's selected-row entry holds a key, and that key holds the Base64-serialized ECO. A third
 * entry gives the serialization type used to decode it, and matching properties are copied into
 * this page. Each property change writes the model's change description back under the
 * child-change key.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.EventObject;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * EC变更方案-变更内容子页面插件（ECOBOM、ECO工艺路线）：新建打开时显示EC变更方案页面缓存中所选产品行的ECO，
 * 数据改动时在EC变更方案页面缓存中留下变更标记（childChange）
 */
public class ECOEntryInfoEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // 父页面所选产品行的ECO标识及其缓存数据
        IPageCache pc = parentView.getPageCache();
        String ecoBomId = pc.get(ECOBaseEditPlugin.MMC_PDM_SELECTBOMID);
        // Without a selected-row key or a cached ECO, the page keeps its default new data.
        String ecoBomStr = StringUtils.isEmpty(ecoBomId) ? null : pc.get(ecoBomId);
        if (StringUtils.isEmpty(ecoBomStr)) {
            return;
        }
        DynamicObject ecoBom = ECNLocalCacheUtils.deSerializeFromBase64(ecoBomStr,
            pc.get(ECOBaseEditPlugin.PROP_SERIALIZCACHETYPE));
        if (ecoBom == null) {
            return;
        }
        // 缓存的ECO（单据头及分录）写入页面数据
        DynamicObject data = this.getModel().getDataEntity(true);
        for (DynamicProperty prop : data.getDynamicObjectType().getProperties()) {
            // Only properties found on both sides are copied, so this page's type decides which
            // fields are filled; entry properties are handled the same way as header fields.
            if (ecoBom.containsProperty(prop.getName())) {
                data.set(prop.getName(), ecoBom.get(prop.getName()));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // 关闭EC变更方案时，切换产品行后已不在子页面上的改动由此标记提醒
            parentView.getPageCache().put(ECOBaseEditPlugin.CHILDCHANGE, this.getModel().getChangeDesc());
        }
    }
}
