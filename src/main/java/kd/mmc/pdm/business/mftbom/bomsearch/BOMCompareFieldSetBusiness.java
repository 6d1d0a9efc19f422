package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM对比字段设置：哪些字段参与对比，以及对比结果的取数字段
 */
public class BOMCompareFieldSetBusiness {

    /** 对比字段设置，分录每行一个字段及是否参与对比 */
    public static final String FIELD_SET_ENTITY = "pdm_bomcomparefieldset";

    /**
     * The compared fields in the order of the summing keys; featuretype always takes part.
     */
    private static final String[] COMPARE_FIELDS = {"entrymaterialId", "entrymaterialattr", "entryversion",
        "entryunit", "entryqtytype", "entryauxproperty", "entryisreplace"};

    private BOMCompareFieldSetBusiness() {
    }

    /**
     * 不参与对比的字段：对比字段设置中未勾选参与对比的字段标识
     */
    public static List<String> getDelField() {
        List<String> delFields = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query(FIELD_SET_ENTITY,
            "entryentity.fieldkey fieldkey,entryentity.iscompare iscompare", null)) {
            String fieldKey = row.getString("fieldkey");
            if (fieldKey != null && !row.getBoolean("iscompare") && !delFields.contains(fieldKey)) {
                delFields.add(fieldKey);
            }
        }
        return delFields;
    }

    /**
     * 对比取数字段：两侧的对比字段、共用数量(commonused、commonused1)、产品物料，再加 commonusedleft、
     * commonusedright 和对侧物料 isAdapt。no "" is the join from the first side (isAdapt takes the
     * second side's material), "1" the join from the second side; both give the same columns in the
     * same order, so the two results can be united. Show type A also takes bomlevel.
     */
    public static List<String> getSelectField(String no, String showtype) {
        List<String> delFields = getDelField();
        List<String> sideFields = new ArrayList<>(16);
        if ("A".equals(showtype)) {
            sideFields.add("bomlevel");
        }
        for (String field : COMPARE_FIELDS) {
            if (!delFields.contains(field)) {
                sideFields.add(field);
            }
        }
        sideFields.add("featuretype");
        sideFields.add("commonused");
        sideFields.add("productMaterialId");

        List<String> selectFields = new ArrayList<>(sideFields.size() * 2 + 3);
        for (String side : new String[] {"", "1"}) {
            for (String field : sideFields) {
                selectFields.add(field + side);
            }
        }
        selectFields.add("commonused commonusedleft");
        selectFields.add("commonused1 commonusedright");
        selectFields.add("1".equals(no) ? "entrymaterialId isAdapt" : "entrymaterialId1 isAdapt");
        return selectFields;
    }
}
