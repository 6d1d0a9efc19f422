// Stand-in of the platform's database: an in-memory store of records per entity (not a platform
// class). The example host and tests seed it and read back what was written.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();

    private static final List<DynamicObject> WRITTEN = new ArrayList<>();

    private static final List<DynamicObject> REMOVED = new ArrayList<>();

    private static final AtomicLong NEXT_ID = new AtomicLong(1000000L);

    private Store() {
    }

    /**
     * Puts scenario records: entity id -> list of records (maps of field name -> value, entries as
     * lists of row maps, basedata fields as ids). All records get created before fields are set, so
     * references between the given records resolve whatever their order.
     */
    public static synchronized void load(Map<String, ?> scenarioData) {
        WRITTEN.clear();
        REMOVED.clear();
        Map<DynamicObject, Map<?, ?>> created = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : scenarioData.entrySet()) {
            for (Object rec : (List<?>) e.getValue()) {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(e.getKey()));
                Object id = ((Map<?, ?>) rec).get("id");
                obj.set("id", id == null ? newId() : id);
                put(obj);
                created.put(obj, (Map<?, ?>) rec);
            }
        }
        for (Map.Entry<DynamicObject, Map<?, ?>> e : created.entrySet()) {
            fill(e.getKey(), e.getValue());
        }
    }

    private static void fill(DynamicObject obj, Map<?, ?> rec) {
        for (Map.Entry<?, ?> f : rec.entrySet()) {
            String name = f.getKey().toString();
            DynamicProperty p = obj.getDynamicObjectType().getProperty(name);
            if (p instanceof EntryProp && f.getValue() instanceof List && !((List<?>) f.getValue()).isEmpty()
                && ((List<?>) f.getValue()).get(0) instanceof Map) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Object r : (List<?>) f.getValue()) {
                    DynamicObject row = rows.addNew();
                    Object id = ((Map<?, ?>) r).get("id");
                    row.set("id", id == null ? newId() : id);
                    fill(row, (Map<?, ?>) r);
                }
            } else if (!"id".equals(name)) {
                obj.set(name, f.getValue());
            }
        }
        obj.getDataEntityState().clearBizChanged();
    }

    /** Holds the record (by its entity and id), replacing one of the same id. */
    public static synchronized void put(DynamicObject obj) {
        Object pk = key(obj.getPkValue());
        if (pk instanceof Long) {
            NEXT_ID.accumulateAndGet((Long) pk + 1, Math::max);
        }
        DATA.computeIfAbsent(obj.getDynamicObjectType().getName(), k -> new LinkedHashMap<>()).put(pk, obj);
    }

    /** Holds a record written by a save and notes it in {@link #written()}. */
    public static synchronized void write(DynamicObject obj) {
        put(obj);
        WRITTEN.add(obj);
    }

    /** The records saved since the last load or clear, in order (a record saved twice appears twice). */
    public static synchronized List<DynamicObject> written() {
        return new ArrayList<>(WRITTEN);
    }

    /** The records deleted since the last load or clear, in order. */
    public static synchronized List<DynamicObject> removed() {
        return new ArrayList<>(REMOVED);
    }

    public static synchronized List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> m = DATA.get(entity);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    public static synchronized void clear() {
        DATA.clear();
        WRITTEN.clear();
        REMOVED.clear();
    }

    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    /** The held record of that id, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        Map<Object, DynamicObject> m = DATA.get(entity);
        return m == null ? null : m.get(key(pk));
    }

    public static synchronized boolean remove(String entity, Object pk) {
        Map<Object, DynamicObject> m = DATA.get(entity);
        DynamicObject o = m == null ? null : m.remove(key(pk));
        if (o != null) {
            REMOVED.add(o);
        }
        return o != null;
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = pk == null ? "" : pk.toString().trim();
        return s.matches("-?\\d{1,18}") ? (Object) Long.valueOf(s) : s;
    }

    /**
     * A detached copy: header and entry rows copied, referenced basedata records shared. Its
     * changed flags are clear.
     */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObjectType type = src.getDynamicObjectType();
        DynamicObject obj = new DynamicObject(type);
        copyInto(src, obj);
        return obj;
    }

    private static void copyInto(DynamicObject src, DynamicObject obj) {
        for (DynamicProperty p : src.getDynamicObjectType().getProperties()) {
            Object v = src.get(p.getOrdinal());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p.getOrdinal());
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    copyInto(r, rows.addNew());
                }
            } else {
                obj.put(p.getOrdinal(), v);
            }
        }
    }
}
