// Stand-in of the platform's report runtime (not a platform class): builds the query parameter from
// the filter panel's values and runs the report's data plug-ins; a business error is shown to the user.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormRuntime;
import kd.bos.orm.query.QFilter;

public final class ReportRunner {

    private ReportRunner() {
    }

    /** A report step that may fail. */
    private interface Step<T> {
        T run() throws Throwable;
    }

    private static <T> T run(Step<T> step) {
        try {
            return step.run();
        } catch (KDException e) {
            FormRuntime.show("error: " + e.getMessage());
            return null;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The query parameter: each given filter value takes the type of that field in the report form's
     * schema (basedata given by key, dates as text); fields not given are absent from the filter.
     */
    public static ReportQueryParam param(String reportFormId, Map<String, ?> filter, List<QFilter> headFilters,
        String sortInfo) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(reportFormId);
        DynamicObject panel = new DynamicObject(type);
        FilterInfo info = new FilterInfo();
        for (Map.Entry<String, ?> e : filter.entrySet()) {
            Object v = e.getValue();
            if (type.getProperty(e.getKey()) != null) {
                panel.set(e.getKey(), v);
                v = panel.get(e.getKey());
            }
            info.addFilterItem(e.getKey(), v);
        }
        if (headFilters != null) {
            info.getHeadFilters().addAll(headFilters);
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(info);
        param.setSortInfo(sortInfo);
        return param;
    }

    /** The list plug-in's rows for the query, drilled into the node when given. */
    public static DataSet list(AbstractReportListDataPlugin plugin, ReportQueryParam param, Object node) {
        plugin.setQueryParam(param);
        return run(() -> plugin.query(param, node));
    }

    /**
     * The columns the list plug-in shows, from the form's layout: each element a field key or a map
     * of a group key to its layout; without a layout one column per field of the rows.
     */
    public static List<AbstractReportColumn> columns(AbstractReportListDataPlugin plugin, List<?> layout, RowMeta meta) {
        List<AbstractReportColumn> cols = layout == null ? new ArrayList<>() : build(layout);
        if (layout == null && meta != null) {
            for (String f : meta.getFieldNames()) {
                cols.add(new ReportColumn(f, f));
            }
        }
        return run(() -> plugin.getColumns(cols));
    }

    private static List<AbstractReportColumn> build(Collection<?> layout) {
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (Object o : layout) {
            if (o instanceof Map) {
                for (Map.Entry<?, ?> g : ((Map<?, ?>) o).entrySet()) {
                    ReportColumnGroup group = new ReportColumnGroup(g.getKey().toString(), g.getKey().toString());
                    group.getChildren().addAll(build((Collection<?>) g.getValue()));
                    cols.add(group);
                }
            } else {
                cols.add(new ReportColumn(o.toString(), o.toString()));
            }
        }
        return cols;
    }

    /** The tree plug-in's nodes for the query (below the node when given). */
    public static List<TreeNode> tree(AbstractReportTreeDataPlugin plugin, ReportQueryParam param, String node) {
        return run(() -> plugin.query(param, node));
    }
}
