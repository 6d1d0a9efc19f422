// Stand-in of the platform's query filter: "property cp value" with and/or nests, evaluated on
// the store's records; toString() gives an expression that DataSet.filter accepts.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.expr.Expression;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;

    private final String cp;

    private final Object value;

    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Joins the filter with "and" (in place) and returns this filter. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, "and"));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, "or"));
        }
        return this;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return new ArrayList<>(nests);
    }

    public void clearNests() {
        nests.clear();
    }

    public void addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(filter, op.trim().toLowerCase()));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property this filter and its nests name. */
    public List<String> properties() {
        List<String> props = new ArrayList<>();
        props.add(property);
        for (QFilterNest n : nests) {
            props.addAll(n.filter.properties());
        }
        return props;
    }

    /** Evaluates the filter, the nests joined left to right, with the property values the resolver gives. */
    public boolean test(Function<String, Object> resolver) {
        boolean r = compare(resolver.apply(property));
        for (QFilterNest n : nests) {
            r = "or".equals(n.op) ? r || n.filter.test(resolver) : r && n.filter.test(resolver);
        }
        return r;
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return v != null && Expression.like(v.toString(), String.valueOf(value));
            case "not like":
                return v != null && !Expression.like(v.toString(), String.valueOf(value));
            default:
                return Expression.compareOp(cp, v, value(v, value));
        }
    }

    private boolean in(Object v) {
        for (Object x : values()) {
            if (Expression.equal(v, value(v, x))) {
                return true;
            }
        }
        return false;
    }

    /** The given value made comparable with the field's: a record gives its id, a date field takes a date. */
    private static Object value(Object field, Object x) {
        if (x instanceof DynamicObject) {
            return ((DynamicObject) x).getPkValue();
        }
        if (field instanceof Date && !(x instanceof Date) && x != null) {
            return DynamicProperty.toDate(x);
        }
        return x;
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        String s = condition();
        for (QFilterNest n : nests) {
            s = "(" + s + ") " + n.op.toUpperCase() + " (" + n.filter + ")";
        }
        return s;
    }

    private String condition() {
        if (cp.endsWith("null")) {
            return property + " " + cp;
        }
        if (cp.endsWith("in")) {
            List<Object> vs = values();
            if (vs.isEmpty()) {
                return "in".equals(cp) ? "1 = 0" : "1 = 1";
            }
            StringBuilder b = new StringBuilder();
            for (Object x : vs) {
                b.append(b.length() == 0 ? "" : ",").append(literal(x));
            }
            return property + " " + cp + " (" + b + ")";
        }
        return property + " " + cp + " " + literal(value);
    }

    private static String literal(Object x) {
        if (x instanceof DynamicObject) {
            x = ((DynamicObject) x).getPkValue();
        }
        if (x == null || x instanceof Number || x instanceof Boolean) {
            return x instanceof BigDecimal ? ((BigDecimal) x).toPlainString() : String.valueOf(x);
        }
        String s = x instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) x) : x.toString();
        return "'" + s.replace("'", "''") + "'";
    }

    /** One nested filter with the operator joining it. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final QFilter filter;

        private final String op;

        QFilterNest(QFilter filter, String op) {
            this.filter = filter;
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
