// Stand-in of the platform's GroupbyDataSet: groups rows by key fields and sums fields per group.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.expr.Expression;

/**
 * Groups rows by key fields; only sum is offered here, while the platform's group-by also offers
 * other aggregates such as count, max and min.
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field.trim());
        return this;
    }

    /** One row per distinct key, in order of first appearance: the key fields, then the sums. */
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int k = keys.length;
        String[] names = new String[k + sums.size()];
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = i < k ? keys[i].trim() : sums.get(i - k);
            idx[i] = meta.getFieldIndex(names[i]);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.take()) {
            Object[] key = new Object[k];
            for (int i = 0; i < k; i++) {
                key[i] = Expression.key(row[idx[i]]);
            }
            Object[] out = groups.get(Arrays.asList(key));
            if (out == null) {
                out = new Object[names.length];
                for (int i = 0; i < k; i++) {
                    out[i] = row[idx[i]];
                }
                groups.put(Arrays.asList(key), out);
            }
            for (int i = k; i < names.length; i++) {
                Object v = row[idx[i]];
                out[i] = out[i] == null ? v : v == null ? out[i] : Expression.arith('+', out[i], v);
            }
        }
        return new DataSet(new RowMeta(names), new ArrayList<>(groups.values()));
    }
}
