// Stand-in of the platform's data entity state: biz-changed flags by property ordinal.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.BitSet;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }

    public void clearBizChanged() {
        bizChanged.clear();
    }
}
