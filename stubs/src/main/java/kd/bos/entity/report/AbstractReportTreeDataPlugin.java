// Stand-in of the platform's base of report tree data plug-ins.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {

    /** The tree nodes for the query; the second argument is the node drilled into, or null. */
    public abstract List<TreeNode> query(ReportQueryParam queryParam, String selectedObj) throws Throwable;
}
