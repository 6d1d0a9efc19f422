/*
 * Selects the entries of one BOM that are in effect on a given date. An entry qualifies only when
 * its own validity window and its ECN window both contain that date, with both ends of each window
 * inclusive.
 */
package kd.mmc.pdm.common.bom;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.mmc.pdm.common.bom.bean.BOMBean;
import kd.mmc.pdm.common.bom.bean.BOMEntryBean;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * BOM展开：按日期过滤分录的有效期与ECN有效期
 */
public class BOMExplosion {

    private final BOMBean bom;

    public BOMExplosion(BOMBean bom) {
        this.bom = bom;
    }

    /**
     * 在日期有效的分录id：分录有效期与ECN有效期都包含该日期(空的日期不限制)
     */
    public Set<Long> filter(Date date) {
        Set<Long> entryIds = new HashSet<>(bom.getEntries().size());
        for (BOMEntryBean entry : bom.getEntries()) {
            // A null date passes both checks, so every entry id is returned.
            if (MMCUtils.isInDateRange(date, entry.getValiddate(), entry.getInvaliddate())
                && MMCUtils.isInDateRange(date, entry.getEcn_validdate(), entry.getEcn_invaliddate())) {
                entryIds.add(entry.getId());
            }
        }
        return entryIds;
    }
}
