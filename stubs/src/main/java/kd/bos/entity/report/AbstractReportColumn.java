// Stand-in of the platform's report column.
package kd.bos.entity.report;

import java.util.Map;

public abstract class AbstractReportColumn {

    /** The column as shown: "dataIndex" (its field key), "caption", and a group's "children". */
    public abstract Map<String, Object> createColumn();
}
