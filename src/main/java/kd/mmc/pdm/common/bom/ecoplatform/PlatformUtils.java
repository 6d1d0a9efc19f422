/*
 * Gathers small null-tolerant helpers for the engineering change platform: a primary-key read that
 * maps a missing object to 0, empty checks that treat null as empty, string comparison that treats
 * null as an empty string, a user-facing exception message, and parsing of list-like text into
 * Long ids.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 工程变更控制平台通用方法
 */
public class PlatformUtils {

    private PlatformUtils() {
    }

    /**
     * 数据包主键，数据包为空时为0
     */
    public static Long getDynamicObjectId(DynamicObject data) {
        // The cast requires a Long primary key.
        return (data == null) ? 0L : (Long)data.getPkValue();
    }

    /**
     * 空或0都视为没有值
     */
    public static boolean isNullLong(Long value) {
        return (value == null) || (value == 0L);
    }

    public static boolean isNullCollection(Collection<?> coll) {
        return MMCUtils.isEmptyList(coll);
    }

    public static boolean isNullSet(Set<?> set) {
        return isNullCollection(set);
    }

    /**
     * 两个字符串是否不同，空与空字符串视为相同
     */
    public static boolean isDiffString(String str1, String str2) {
        String s1 = (str1 == null) ? "" : str1;
        String s2 = (str2 == null) ? "" : str2;
        return !s1.equals(s2);
    }

    /**
     * 给用户看的异常信息：异常的消息，没有消息时用原因的消息，再没有则为异常类名
     */
    public static String getSimpleExceptionString(Throwable e) {
        Throwable t = e;
        // Walks down the cause chain and returns the first message that is not blank.
        while (t != null) {
            String msg = t.getMessage();
            if (!MMCUtils.isEmptyString(msg)) {
                return msg;
            }
            t = t.getCause();
        }
        return e.getClass().getName();
    }

    /**
     * 解析集合文本（如 "[101, 102]" 或 "101,102"）为Long集合，非数字项忽略
     */
    public static Set<Long> ParseStringToLongSet(String str) {
        Set<Long> set = new HashSet<Long>(16);
        if (str == null) {
            return set;
        }
        // Brackets are stripped before splitting, so text such as [101, x, -5] yields 101 and -5.
        for (String item : str.replace("[", "").replace("]", "").split(",")) {
            String text = item.trim();
            if (text.matches("-?\\d+")) {
                set.add(Long.valueOf(text));
            }
        }
        return set;
    }
}
