// Stand-in of the platform's metadata cache: entity types built from the schema files
// "/schema/<entityId>.json" on the class path (format: README.md, Layout).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private static final String SIMPLE = ",string,long,int,decimal,date,boolean,";

    /** The type of the entity; an entity without a schema file has only its id. */
    public static MainEntityType getDataEntityType(String entityId) {
        MainEntityType t = TYPES.get(entityId);
        if (t == null) {
            t = new MainEntityType(entityId);
            fill(t, read(entityId));
            TYPES.putIfAbsent(entityId, t);
            t = TYPES.get(entityId);
        }
        return t;
    }

    /** The plug-in classes the form's metadata configures ("plugins" of its schema file). */
    public static List<String> getFormPlugins(String formId) {
        JSONArray plugins = read(formId).getJSONArray("plugins");
        return plugins == null ? new ArrayList<>() : plugins.toJavaList(String.class);
    }

    private static JSONObject read(String entityId) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/schema/" + entityId + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            java.util.Scanner sc = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
            return JSON.parseObject(sc.hasNext() ? sc.next() : "{}");
        } catch (IOException e) {
            throw new IllegalStateException("schema of " + entityId, e);
        }
    }

    private static void fill(DynamicObjectType type, JSONObject def) {
        type.addProperty(new DynamicProperty("id", "long"));
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                if (!"id".equals(name)) {
                    type.addProperty(property(name, fields.getString(name)));
                }
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                fill(rowType, entries.getJSONObject(name));
                EntryProp entry = new EntryProp(name, rowType);
                entry.setCaption(entries.getJSONObject(name).getString("caption"));
                type.addProperty(entry);
            }
        }
    }

    private static DynamicProperty property(String name, String kind) {
        return SIMPLE.contains("," + kind + ",") ? new DynamicProperty(name, kind) : new BasedataProp(name, kind);
    }
}
