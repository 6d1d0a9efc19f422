// Stand-in of the platform's simple property of a dynamic entity type (kind from the schema file).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    /** string, long, int, decimal, date, boolean; anything else is kept as given. */
    private final String kind;

    private int ordinal;

    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(DynamicObjectType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    /** Converts and stores the value; a changed value raises the biz-changed flag of the property. */
    public void setValue(DynamicObject obj, Object value) {
        Object v = convert(value);
        if (!Objects.equals(v, obj.get(ordinal))) {
            obj.getDataEntityState().setBizChanged(ordinal, true);
        }
        obj.put(ordinal, v);
    }

    /** The value a new entity starts with. */
    public Object newValue() {
        switch (kind) {
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "string": return "";
            default: return null;
        }
    }

    /** The value in the property's kind; a record gives its id, blank text a number's zero. */
    protected Object convert(Object v) {
        if (v == null) {
            return newValue();
        }
        if ("object".equals(kind)) {
            return v;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        switch (kind) {
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(text(v));
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(text(v));
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(text(v));
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(text(v)) || "true".equalsIgnoreCase(text(v));
            case "string":
                return v.toString();
            case "date":
                return toDate(v);
            default:
                return v;
        }
    }

    private static String text(Object v) {
        String s = v.toString().trim();
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        return s.isEmpty() ? "0" : s;
    }

    /** Dates are given as Date, epoch millis or "yyyy-MM-dd[ HH:mm:ss]". */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
