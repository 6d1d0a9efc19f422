/*
 * Holds PDM error codes; each message text is localized and fills one argument into its %s
 * placeholder.
 */
package kd.mmc.pdm.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * PDM业务错误码
 */
public class PDMErrorCode {

    /** BOM查询展开层级过深，判定为死循环；参数为详细原因 */
    public static final ErrorCode BOM_SEARCH_DEAD = new ErrorCode("pdm.bom_search_dead",
        ResManager.loadKDString("BOM查询失败：%s", "PDMErrorCode_0", "mmc-pdm-common"));

    private PDMErrorCode() {
    }
}
