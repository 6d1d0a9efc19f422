/*
 * Collects shared manufacturing helpers. The DynamicObject getters all go through one lookup that
 * returns null for a missing object or property, then cast or convert the value. The IDataModel
 * getters cast the model's value directly. The DataSet and list conversions let rows be edited as
 * maps and rebuilt with a RowMeta. The BigDecimal helpers treat null as zero and return zero when
 * dividing by zero.
 */
package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 制造通用工具：空值判断、数据包与数据模型的安全取值、数据集与列表互转、数量计算
 */
public class MMCUtils {

    /** 数量计算保留的小数位数 */
    private static final int QTY_SCALE = 10;

    private MMCUtils() {
    }

    public static boolean isEmptyString(String str) {
        // Text made only of whitespace counts as empty because it is trimmed first.
        return (str == null) || str.trim().isEmpty();
    }

    public static boolean isEmptyList(Collection<?> list) {
        return (list == null) || list.isEmpty();
    }

    public static boolean isEmptyArray(Object[] array) {
        return (array == null) || (array.length == 0);
    }

    /**
     * 日期是否在起止日期之内（含起止日），日期或起止日期为空时不限制
     */
    public static boolean isInDateRange(Date date, Date from, Date to) {
        // Both bounds are inclusive: a date equal to from or to passes, while a date one day after
        // to fails because to.before(date) is then true.
        return (date == null) || ((from == null) || !from.after(date)) && ((to == null) || !to.before(date));
    }

    /**
     * 取数据包的属性值：数据包为空或没有该属性（按需加载的数据包）时返回null
     */
    private static Object getDynamicObjectData(DynamicObject data, String key) {
        // Callers cannot tell a missing property from a stored null, since both come back as null.
        if ((data == null) || !data.containsProperty(key)) {
            return null;
        }
        return data.get(key);
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject data, String key) {
        // The typed getters cast directly, so a property holding another type throws
        // ClassCastException.
        return (DynamicObject)getDynamicObjectData(data, key);
    }

    public static String getDynamicObjectStringData(DynamicObject data, String key) {
        Object value = getDynamicObjectData(data, key);
        return (value == null) ? null : value.toString();
    }

    public static Date getDynamicObjectDateData(DynamicObject data, String key) {
        return (Date)getDynamicObjectData(data, key);
    }

    /**
     * 布尔值：空为false，字符串"1"或"true"为true
     */
    public static boolean getDynamicObjectBooleanData(DynamicObject data, String key) {
        Object value = getDynamicObjectData(data, key);
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        // Any other value is compared by its text: 1, TRUE and true give true, while 0, Y and
        // empty text give false.
        return (value != null) && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key, int rowIndex) {
        // These model getters make no null or property check before calling the model.
        return (DynamicObject)dm.getValue(key, rowIndex);
    }

    public static Date getDataModelDateData(IDataModel dm, String key, int rowIndex) {
        return (Date)dm.getValue(key, rowIndex);
    }

    public static String getDataModelStringData(IDataModel dm, String key) {
        return getDataModelStringData(dm, key, null);
    }

    /**
     * 单据头字符串字段，值为空时返回默认值
     */
    public static String getDataModelStringData(IDataModel dm, String key, String defaultValue) {
        Object value = dm.getValue(key);
        // Whitespace-only text also yields the default.
        return (value == null || isEmptyString(value.toString())) ? defaultValue : value.toString();
    }

    /**
     * 读出数据集剩余的全部行，每行为字段名 → 值
     */
    public static List<Map<String, Object>> parseToList(DataSet dataSet) {
        // Rows already taken from the DataSet before this call are not included.
        String[] names = dataSet.getRowMeta().getFieldNames();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> map = new HashMap<String, Object>(names.length);
            for (String name : names) {
                map.put(name, row.get(name));
            }
            list.add(map);
        }
        return list;
    }

    /**
     * 按行结构把列表重新构建为数据集，缺少的字段为null
     *
     * @param algoKey 算法标识：类、类名或调用对象
     */
    public static DataSet parseToDataSet(Object algoKey, List<Map<String, Object>> list, RowMeta rowMeta) {
        String key;
        // The algo key is the class name for a Class, the string itself for a String, and
        // otherwise the runtime class name of the object; a null key throws NullPointerException.
        if (algoKey instanceof Class) {
            key = ((Class<?>)algoKey).getName();
        } else if (algoKey instanceof String) {
            key = (String)algoKey;
        } else {
            key = algoKey.getClass().getName();
        }
        String[] names = rowMeta.getFieldNames();
        DataSetBuilder builder = Algo.create(key).createDataSetBuilder(rowMeta);
        // Values are placed in RowMeta field order, and map keys outside the RowMeta are ignored.
        for (Map<String, Object> map : list) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = map.get(names[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * 乘法，空值按0计算
     */
    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return nvl(a).multiply(nvl(b));
    }

    /**
     * 除法，被除数为空或除数为空、为0时结果为0
     */
    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        if ((b == null) || (b.signum() == 0)) {
            return BigDecimal.ZERO;
        }
        // Rounds half up to ten places, then strips trailing zeros: 10 ÷ 4 gives 2.5, and 1 ÷ 3
        // gives 0.3333333333.
        BigDecimal result = nvl(a).divide(b, QTY_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        // Stripping can leave a negative scale, for example 100 ÷ 1 becomes 1E+2; resetting to
        // scale 0 gives plain 100.
        return (result.scale() < 0) ? result.setScale(0) : result;
    }

    /**
     * a × b ÷ c：先乘后除以减少精度损失
     */
    public static BigDecimal multiplyAndDivide(BigDecimal a, BigDecimal b, BigDecimal c) {
        // With a = 1, b = 3 and c = 3, multiplying first gives exactly 1, while dividing first
        // would give 0.9999999999 after rounding.
        return divide(multiply(a, b), c);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return (value == null) ? BigDecimal.ZERO : value;
    }
}
