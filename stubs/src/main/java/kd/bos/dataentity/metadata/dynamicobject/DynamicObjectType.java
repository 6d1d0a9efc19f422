// Stand-in of the platform's dynamic entity type: named, ordered properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final List<DynamicProperty> properties = new ArrayList<>();

    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty prop) {
        prop.setOrdinal(this, properties.size());
        properties.add(prop);
        byName.put(prop.getName().toLowerCase(), prop);
    }

    /** The property of that name (case-insensitive), or null. */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public List<DynamicProperty> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    @Override
    public String toString() {
        return name;
    }
}
