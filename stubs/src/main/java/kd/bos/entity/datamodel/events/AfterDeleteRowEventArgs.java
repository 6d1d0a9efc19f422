// Stand-in of the platform's event after entry rows were deleted.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {

    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(int[] rowIndexs) {
        this.rowIndexs = rowIndexs;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
