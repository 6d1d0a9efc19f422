// Stand-in of the platform's Row: one record of a data set with typed getters that convert the held value.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.expr.Expression;

public class Row {

    private final RowMeta meta;
    final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        return Expression.text(get(field));
    }

    public Long getLong(String field) {
        BigDecimal v = getBigDecimal(field);
        return v == null ? null : v.longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return Expression.num(get(field));
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Expression.bool(v);
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
