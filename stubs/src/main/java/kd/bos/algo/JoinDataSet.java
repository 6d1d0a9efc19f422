// Stand-in of the platform's JoinDataSet: an inner or left join of two data sets on pairs of fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.expr.Expression;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean leftJoin;
    private final List<String[]> on = new ArrayList<>();
    private final List<Expression> items = new ArrayList<>();
    /** Per item: 0 reads the left row, 1 the right row, -1 the left row when it has the name, else the right. */
    private final List<Integer> sides = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, boolean leftJoin) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /** Items of either side, by name, alias or expression. */
    public JoinDataSet select(String[] fields) {
        return add(fields, -1);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        return add(leftFields, 0).add(rightFields, 1);
    }

    private JoinDataSet add(String[] fields, int side) {
        for (String f : fields) {
            for (Expression e : Expression.parseList(f)) {
                items.add(e);
                sides.add(side);
            }
        }
        return this;
    }

    /** Each left row joined with every matching right row; in a left join an unmatched left row gets nulls. */
    public DataSet finish() {
        RowMeta lm = left.getRowMeta(), rm = right.getRowMeta();
        if (items.isEmpty()) {
            add(lm.getFieldNames(), 0).add(rm.getFieldNames(), 1);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.take()) {
            index.computeIfAbsent(key(r, rm, 1), x -> new ArrayList<>()).add(r);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.take()) {
            List<Object[]> matches = index.get(key(l, lm, 0));
            if (matches != null) {
                for (Object[] r : matches) {
                    out.add(row(l, lm, r, rm));
                }
            } else if (leftJoin) {
                out.add(row(l, lm, null, rm));
            }
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).getAlias();
        }
        return new DataSet(new RowMeta(names), out);
    }

    private List<Object> key(Object[] row, RowMeta meta, int side) {
        List<Object> key = new ArrayList<>();
        for (String[] pair : on) {
            key.add(Expression.key(row[meta.getFieldIndex(pair[side])]));
        }
        return key;
    }

    private Object[] row(Object[] l, RowMeta lm, Object[] r, RowMeta rm) {
        Object[] out = new Object[items.size()];
        for (int i = 0; i < out.length; i++) {
            int side = sides.get(i);
            out[i] = items.get(i).eval(name -> side == 0 || side < 0 && lm.find(name) >= 0 ? l[lm.getFieldIndex(name)]
                    : r == null ? null : r[rm.getFieldIndex(name)]);
        }
        return out;
    }
}
