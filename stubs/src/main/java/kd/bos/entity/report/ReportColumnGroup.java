// Stand-in of the platform's group of report columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportColumnGroup extends ReportColumn {

    private final List<AbstractReportColumn> children = new ArrayList<>();

    public ReportColumnGroup(String fieldKey, String caption) {
        super(fieldKey, caption);
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> col = super.createColumn();
        col.put("children", children);
        return col;
    }

    @Override
    public String toString() {
        return super.toString() + children;
    }
}
