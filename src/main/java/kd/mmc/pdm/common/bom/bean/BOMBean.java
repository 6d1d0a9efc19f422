/*
 * Holds a BOM header and its list of entries. Each entry adds itself to this list when it is
 * constructed, and BOMExplosion reads the same list to filter entries by date.
 */
package kd.mmc.pdm.common.bom.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * BOM头：展开与ECN过滤用的BOM及其分录
 */
public class BOMBean {

    private final long id;
    private String number;
    private String materialid;
    private long bomvison;
    /**
     * getEntries hands out this same list, so callers add to it directly.
     */
    private final List<BOMEntryBean> entries = new ArrayList<>(16);

    public BOMBean(long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setMaterialid(String materialid) {
        this.materialid = materialid;
    }

    public void setBomvison(long bomvison) {
        this.bomvison = bomvison;
    }

    /**
     * 分录，由BOMEntryBean的构造加入
     */
    public List<BOMEntryBean> getEntries() {
        return entries;
    }
}
