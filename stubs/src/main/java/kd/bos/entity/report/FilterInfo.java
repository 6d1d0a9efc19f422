// Stand-in of the platform's filter of a report query: the filter panel's values by field name and
// the head (column) filters.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class FilterInfo {

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final List<QFilter> headFilters = new ArrayList<>();

    public void addFilterItem(String name, Object value) {
        values.put(name, value);
    }

    public boolean containProp(String name) {
        return values.containsKey(name);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(values.get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = values.get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public int getInt(String name) {
        Object v = values.get(name);
        return v == null || v.toString().isEmpty() ? 0 : new BigDecimal(v.toString()).intValue();
    }

    public boolean getBoolean(String name) {
        Object v = values.get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    @Override
    public String toString() {
        return values + (headFilters.isEmpty() ? "" : " head=" + headFilters);
    }
}
