// Stand-in of the platform's coding rule service: numbers from the enabled "bos_coderule" record
// of the entity: its prefix and the next serial of the given length after the highest one
// stored or already handed out.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.StoreQuery;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    private static final Map<String, Long> ISSUED = new HashMap<>();

    public static synchronized String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        List<DynamicObject> rules = StoreQuery.find("bos_coderule",
            new QFilter[] {new QFilter("bizobjectid", "=", entityName), new QFilter("enable", "=", "1")});
        if (rules.isEmpty()) {
            return null;
        }
        String prefix = rules.get(0).getString("prefix");
        int len = Math.max(1, rules.get(0).getInt("seriallength"));
        long max = ISSUED.getOrDefault(entityName + "|" + prefix, 0L);
        for (DynamicObject o : Store.all(entityName)) {
            String no = o.getString("number");
            if (no != null && no.startsWith(prefix) && no.length() > prefix.length()
                && no.substring(prefix.length()).matches("\\d{1,18}")) {
                max = Math.max(max, Long.parseLong(no.substring(prefix.length())));
            }
        }
        ISSUED.put(entityName + "|" + prefix, max + 1);
        return prefix + String.format("%0" + len + "d", max + 1);
    }
}
