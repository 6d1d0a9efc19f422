/*
 * Holds one BOM entry: the ids of its material, auxiliary and version, its sequence, its own
 * validity dates, and the linked ECN's id, version text and validity dates. Getters exist only for
 * the id and for the four dates that BOMExplosion checks.
 */
package kd.mmc.pdm.common.bom.bean;

import java.util.Date;

/**
 * BOM分录：物料、版本、有效期及ECN有效期
 */
public class BOMEntryBean {

    private final long id;
    private long materialid;
    private long materialaux;
    private long bomvison;
    private long seq;
    /**
     * A null validdate leaves the start of the window open in MMCUtils.isInDateRange; each of the
     * other three dates likewise leaves its own end open when null.
     */
    private Date validdate;
    private Date invaliddate;
    private long ecnid;
    private String ecn_vison;
    private Date ecn_validdate;
    private Date ecn_invaliddate;

    /**
     * 创建分录并加入所属BOM
     */
    public BOMEntryBean(BOMBean bom, long id) {
        this.id = id;
        // Because the entry registers itself here, entries appear in the BOM's list in
        // construction order, and building the same id twice adds it twice.
        bom.getEntries().add(this);
    }

    public long getId() {
        return id;
    }

    public void setMaterialid(long materialid) {
        this.materialid = materialid;
    }

    public void setMaterialaux(long materialaux) {
        this.materialaux = materialaux;
    }

    public void setBomvison(long bomvison) {
        this.bomvison = bomvison;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public Date getValiddate() {
        return validdate;
    }

    public void setValiddate(Date validdate) {
        this.validdate = validdate;
    }

    public Date getInvaliddate() {
        return invaliddate;
    }

    public void setInvaliddate(Date invaliddate) {
        this.invaliddate = invaliddate;
    }

    public void setEcnid(long ecnid) {
        this.ecnid = ecnid;
    }

    public void setEcn_vison(String ecn_vison) {
        this.ecn_vison = ecn_vison;
    }

    public Date getEcn_validdate() {
        return ecn_validdate;
    }

    public void setEcn_validdate(Date ecn_validdate) {
        this.ecn_validdate = ecn_validdate;
    }

    public Date getEcn_invaliddate() {
        return ecn_invaliddate;
    }

    public void setEcn_invaliddate(Date ecn_invaliddate) {
        this.ecn_invaliddate = ecn_invaliddate;
    }
}
