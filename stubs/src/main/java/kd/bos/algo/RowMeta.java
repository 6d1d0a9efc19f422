// Stand-in of the platform's RowMeta: the field names of a data set, looked up without regard to case.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta {

    private final String[] names;
    private final Map<String, Integer> index = new HashMap<>();

    /**
     * Built from bare names with no field types; the platform's RowMeta takes typed Field objects.
     */
    public RowMeta(String[] names) {
        this.names = names.clone();
        for (int i = names.length - 1; i >= 0; i--) {
            index.put(names[i].toLowerCase(), i);
        }
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public int getFieldCount() {
        return names.length;
    }

    public int getFieldIndex(String name) {
        int i = find(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + this);
        }
        return i;
    }

    int find(String name) {
        Integer i = index.get(name.trim().toLowerCase());
        return i == null ? -1 : i;
    }

    @Override
    public String toString() {
        return "RowMeta" + Arrays.toString(names);
    }
}
