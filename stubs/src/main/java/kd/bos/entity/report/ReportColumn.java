// Stand-in of the platform's report column of one field.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportColumn extends AbstractReportColumn {

    private final String fieldKey;

    private final String caption;

    public ReportColumn(String fieldKey, String caption) {
        this.fieldKey = fieldKey;
        this.caption = caption;
    }

    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("dataIndex", fieldKey);
        col.put("caption", caption);
        return col;
    }

    @Override
    public String toString() {
        return fieldKey;
    }
}
