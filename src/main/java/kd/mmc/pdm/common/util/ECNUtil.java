/*
 * Gives ECN code the null-safe primary-key read by delegating to PlatformUtils, which returns 0
 * for null.
 */
package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 工程变更单通用方法
 */
public class ECNUtil {

    private ECNUtil() {
    }

    /**
     * 数据包主键，数据包为空时为0
     */
    public static Long getDynamicObjectId(DynamicObject data) {
        return PlatformUtils.getDynamicObjectId(data);
    }
}
