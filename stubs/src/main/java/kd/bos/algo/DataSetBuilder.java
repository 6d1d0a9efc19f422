// Stand-in of the platform's DataSetBuilder: collects rows and builds a data set of the rows so far.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(Arrays.copyOf(values, meta.getFieldCount()));
        return this;
    }

    public DataSetBuilder append(Row row) {
        return append(row.values);
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
