// Stand-in of the platform's basedata service: org visibility and control strategies, computed
// from the held records ("bd_bdctrlstrgy": bizobject, org, ctrlstrategy, defaultctrlstrategy).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.StoreQuery;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    private static final String CTRL = "bd_bdctrlstrgy";

    /**
     * "id in (...)" over the entity's records the org may use: those whose org fields (createorg,
     * useorg, org) are empty or name that org.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Store.all(entityName)) {
            boolean visible = true;
            for (String f : new String[] {"createorg", "useorg", "org"}) {
                if (o.containsProperty(f) && o.getLong(f) != 0L) {
                    visible &= orgId != null && orgId == o.getLong(f);
                }
            }
            if (visible) {
                ids.add(o.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }

    /** The control strategy set for the entity in the org, or "" when none is set. */
    public static String getBdCtrlStrgy(String entityName, String orgId) {
        List<DynamicObject> found = StoreQuery.find(CTRL,
            new QFilter[] {new QFilter("bizobject", "=", entityName), new QFilter("org", "=", orgId)});
        return found.isEmpty() ? "" : found.get(0).getString("ctrlstrategy");
    }

    /** The entity's default strategy record (the one without an org), or null. */
    public static DynamicObject getDefaultCtrlStrtgy(String entityName) {
        List<DynamicObject> found = StoreQuery.find(CTRL,
            new QFilter[] {new QFilter("bizobject", "=", entityName), new QFilter("org", "=", 0L)});
        return found.isEmpty() ? null : Store.copy(found.get(0));
    }
}
