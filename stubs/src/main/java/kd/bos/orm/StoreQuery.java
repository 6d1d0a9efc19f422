// Stand-in of the platform's query engine over the Store (not a platform class): select lists of
// header fields, entry fields ("entry.x": one row per entry row, left-joined), basedata paths
// ("material.number"), aliases and expressions, QFilters on such paths, and order-by strings.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.expr.Expression;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class StoreQuery {

    /** A header record with the entry row taken for each entry chain ("entry", "entry.sub"). */
    private static final class Ctx {
        final DynamicObject head;
        final Map<String, DynamicObject> rows;

        Ctx(DynamicObject head, Map<String, DynamicObject> rows) {
            this.head = head;
            this.rows = rows;
        }
    }

    private final String entity;

    private final MainEntityType type;

    private String[] names = new String[0];

    private final List<Object[]> rows = new ArrayList<>();

    private StoreQuery(String entity) {
        this.entity = entity;
        this.type = EntityMetadataCache.getDataEntityType(entity);
    }

    /** Runs a select; top < 0 keeps every row. */
    public static StoreQuery query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        StoreQuery q = new StoreQuery(entity);
        q.run(select, filters, orderBy, top);
        return q;
    }

    /** The held records of the entity with at least one header/entry row combination matching every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        StoreQuery q = new StoreQuery(entity);
        Set<String> chains = q.chains(q.filterNames(filters));
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject head : Store.all(entity)) {
            for (Ctx c : q.expand(head, chains)) {
                if (q.test(c, filters)) {
                    found.add(head);
                    break;
                }
            }
        }
        return found;
    }

    public String[] getNames() {
        return names;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    /** The rows as plain dynamic objects whose properties are the column names. */
    public DynamicObjectCollection toCollection() {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String n : names) {
            rowType.addProperty(new DynamicProperty(n, "object"));
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(rowType);
        for (Object[] r : rows) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < r.length; i++) {
                o.put(i, r[i]);
            }
            coll.add(o);
        }
        return coll;
    }

    private void run(String select, QFilter[] filters, String orderBy, int top) {
        List<Expression> cols = Expression.parseList(select == null ? "" : select);
        names = new String[cols.size()];
        Set<String> used = filterNames(filters);
        for (int i = 0; i < names.length; i++) {
            names[i] = cols.get(i).getAlias();
            cols.get(i).eval(n -> {
                used.add(n);
                return null;
            });
        }
        List<String[]> order = new ArrayList<>();
        for (String o : orderBy == null ? new String[0] : orderBy.trim().split("\\s*,\\s*")) {
            if (!o.isEmpty()) {
                String[] parts = o.split("\\s+");
                order.add(parts);
                if (column(parts[0]) < 0) {
                    used.add(parts[0]);
                }
            }
        }
        Set<String> chains = chains(used);
        List<Object[][]> keyed = new ArrayList<>();
        for (DynamicObject head : Store.all(entity)) {
            for (Ctx c : expand(head, chains)) {
                if (!test(c, filters)) {
                    continue;
                }
                Object[] r = new Object[names.length];
                for (int i = 0; i < r.length; i++) {
                    r[i] = cols.get(i).eval(n -> resolve(c, n));
                }
                Object[] keys = new Object[order.size()];
                for (int i = 0; i < keys.length; i++) {
                    int col = column(order.get(i)[0]);
                    keys[i] = col >= 0 ? r[col] : resolve(c, order.get(i)[0]);
                }
                keyed.add(new Object[][] {r, keys});
            }
        }
        for (int i = order.size() - 1; i >= 0; i--) {
            final int k = i;
            final boolean desc = order.get(i).length > 1 && "desc".equalsIgnoreCase(order.get(i)[1]);
            Comparator<Object[][]> cmp = (a, b) -> Expression.compare(a[1][k], b[1][k]);
            keyed.sort(desc ? cmp.reversed() : cmp);
        }
        for (Object[][] kr : keyed) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            rows.add(kr[0]);
        }
    }

    private int column(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private Set<String> filterNames(QFilter[] filters) {
        Set<String> used = new LinkedHashSet<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                used.addAll(f.properties());
            }
        }
        return used;
    }

    private boolean test(Ctx c, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(n -> resolve(c, n))) {
                return false;
            }
        }
        return true;
    }

    /** The path with its entry chain put in front when it starts with a field of an entry ("qty" -> "entry.qty"). */
    private String qualify(String path) {
        String first = path.split("\\.")[0];
        if (type.getProperty(first) != null) {
            return path;
        }
        String chain = findEntryOf(type, first, "");
        return chain == null ? path : chain + "." + path;
    }

    private static String findEntryOf(DynamicObjectType t, String field, String prefix) {
        for (DynamicProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rt = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                String key = prefix + p.getName();
                String found = rt.getProperty(field) != null ? key : findEntryOf(rt, field, key + ".");
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The entry chains the paths go through, parents before children. */
    private Set<String> chains(Collection<String> paths) {
        Set<String> chains = new LinkedHashSet<>();
        for (String path : paths) {
            chains.addAll(entryKeys(qualify(path).split("\\.")));
        }
        List<String> sorted = new ArrayList<>(chains);
        sorted.sort(Comparator.comparingInt(s -> s.split("\\.").length));
        return new LinkedHashSet<>(sorted);
    }

    /** The entry chains the leading segments of a path step through, outermost first ("entry", "entry.sub"). */
    private List<String> entryKeys(String[] segs) {
        List<String> keys = new ArrayList<>();
        DynamicObjectType t = type;
        String key = "";
        for (int i = 0; i < segs.length - 1; i++) {
            DynamicProperty p = t.getProperty(segs[i]);
            if (!(p instanceof EntryProp)) {
                break;
            }
            key += (key.isEmpty() ? "" : ".") + p.getName();
            keys.add(key);
            t = ((EntryProp) p).getDynamicCollectionItemPropertyType();
        }
        return keys;
    }

    /** One context per combination of rows of the chains; a chain without rows gives a null row (left join). */
    private List<Ctx> expand(DynamicObject head, Set<String> chains) {
        List<Ctx> list = new ArrayList<>();
        list.add(new Ctx(head, new LinkedHashMap<>()));
        for (String chain : chains) {
            int dot = chain.lastIndexOf('.');
            String parentKey = dot < 0 ? null : chain.substring(0, dot);
            String prop = chain.substring(dot + 1);
            List<Ctx> next = new ArrayList<>();
            for (Ctx c : list) {
                DynamicObject owner = parentKey == null ? c.head : c.rows.get(parentKey);
                List<DynamicObject> rs = owner == null ? new ArrayList<>() : owner.getDynamicObjectCollection(prop);
                for (DynamicObject r : rs.isEmpty() ? java.util.Collections.<DynamicObject>singletonList(null) : rs) {
                    Map<String, DynamicObject> m = new LinkedHashMap<>(c.rows);
                    m.put(chain, r);
                    next.add(new Ctx(c.head, m));
                }
            }
            list = next;
        }
        return list;
    }

    /**
     * The value of a path in a context: entry chain, then fields, stepping through basedata
     * records (the store's current one when held). A basedata field at the end, or its ".id", gives
     * its id (0 when empty); another step through an empty reference or a missing entry row gives null.
     */
    private Object resolve(Ctx c, String path) {
        String[] segs = qualify(path).split("\\.");
        List<String> keys = entryKeys(segs);
        // a missing row of an outer entry leaves the rows of its inner entries missing too
        DynamicObject cur = keys.isEmpty() ? c.head : c.rows.get(keys.get(keys.size() - 1));
        if (cur == null) {
            return null;
        }
        for (int i = keys.size(); ; i++) {
            DynamicProperty p = cur.getDynamicObjectType().getProperty(segs[i]);
            if (p == null) {
                throw new IllegalArgumentException("entity " + entity + ": no field " + path);
            }
            Object v = cur.get(p.getOrdinal());
            if (i == segs.length - 1) {
                return p instanceof BasedataProp ? (v == null ? 0L : ((DynamicObject) v).getPkValue()) : v;
            }
            if (!(v instanceof DynamicObject)) {
                // "x.id" of an empty basedata x is its id column: 0
                return p instanceof BasedataProp && i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]) ? (Object) 0L : null;
            }
            DynamicObject ref = (DynamicObject) v;
            DynamicObject live = Store.get(ref.getDynamicObjectType().getName(), ref.getPkValue());
            cur = live != null ? live : ref;
        }
    }
}
