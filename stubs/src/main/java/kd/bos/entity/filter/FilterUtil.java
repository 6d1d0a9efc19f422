// Stand-in of the platform's filter utilities: the default filters of a basedata property's pick list.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class FilterUtil {

    /** The records of the entity the model's organisation ("org") may use; none without an org. */
    public static List<QFilter> buildBaseDataPropertyQFilters(IDataModel model, String entityId, BasedataProp prop,
        String appId, String permItemId) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject head = model.getDataEntity();
        if (head.containsProperty("org") && head.getLong("org") != 0L) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter(entityId, head.getLong("org")));
        }
        return filters;
    }
}
