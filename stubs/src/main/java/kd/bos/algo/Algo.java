// Stand-in of the platform's Algo: the factory of data sets and their builders.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** A data set over the given rows, each holding one value per field name. */
    public static DataSet fromRows(String[] fieldNames, List<Object[]> rows) {
        return new DataSet(new RowMeta(fieldNames), new ArrayList<>(rows));
    }
}
