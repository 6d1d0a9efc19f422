// Stand-in of the platform's event before entry rows are deleted; cancelling keeps them.
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs extends AfterDeleteRowEventArgs {

    private boolean cancel;

    public BeforeDeleteRowEventArgs(int[] rowIndexs) {
        super(rowIndexs);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
