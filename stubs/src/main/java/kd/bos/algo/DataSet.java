// Stand-in of the platform's DataSet: rows read once through a cursor; copy() gives an independent cursor.
// Every derived set (filter, select, groupBy, join ...) reads the remaining rows and consumes this one.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.bos.algo.expr.Expression;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private List<Object[]> rows;
    private int pos;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        rows = Collections.emptyList();
        pos = 0;
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows.subList(pos, rows.size())));
    }

    /** The remaining rows; this set is consumed. */
    List<Object[]> take() {
        List<Object[]> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return rest;
    }

    private static Function<String, Object> resolver(RowMeta meta, Object[] row) {
        return name -> row[meta.getFieldIndex(name)];
    }

    /**
     * This stub computes each derived set at once over rows held in memory, whereas the platform's
     * DataSet builds derived sets lazily and computes them only when they are read.
     */
    public DataSet filter(String expr) {
        Expression e = Expression.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            if (Expression.bool(e.eval(resolver(meta, row)))) {
                out.add(row);
            }
        }
        return new DataSet(meta, out);
    }

    /** Items are names or expressions with optional aliases; one string may hold several, comma separated. */
    public DataSet select(String... items) {
        List<Expression> exprs = new ArrayList<>();
        for (String item : items) {
            exprs.addAll(Expression.parseList(item));
        }
        String[] names = new String[exprs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = exprs.get(i).getAlias();
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = exprs.get(i).eval(resolver(meta, row));
            }
            out.add(values);
        }
        return new DataSet(new RowMeta(names), out);
    }

    public DataSet addField(String expr, String name) {
        Expression e = Expression.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            Object[] values = Arrays.copyOf(row, row.length + 1);
            values[row.length] = e.eval(resolver(meta, row));
            out.add(values);
        }
        return new DataSet(extend(name), out);
    }

    public DataSet addNullField(String... names) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : take()) {
            out.add(Arrays.copyOf(row, row.length + names.length));
        }
        return new DataSet(extend(names), out);
    }

    private RowMeta extend(String... names) {
        List<String> all = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        all.addAll(Arrays.asList(names));
        return new RowMeta(all.toArray(new String[0]));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** Items "field", "field asc" or "field desc", several per string allowed, comma separated; nulls first when ascending. */
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : items) {
            for (String part : item.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                int i = meta.getFieldIndex(words[0]);
                boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                Comparator<Object[]> c = (a, b) -> Expression.compare(a[i], b[i]);
                order = order.thenComparing(desc ? c.reversed() : c);
            }
        }
        List<Object[]> out = take();
        out.sort(order);
        return new DataSet(meta, out);
    }

    /** The rows of this set followed by the other's, by position, under this set's fields. */
    public DataSet union(DataSet other) {
        List<Object[]> out = take();
        for (Object[] row : other.take()) {
            out.add(Arrays.copyOf(row, meta.getFieldCount()));
        }
        return new DataSet(meta, out);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }
}
