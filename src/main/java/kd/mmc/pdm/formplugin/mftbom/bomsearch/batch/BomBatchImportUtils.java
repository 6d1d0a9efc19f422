/*
 * Turns the first sheet of an uploaded Excel workbook into a JSON array of BOM search conditions,
 * appended to any JSON a previous import already produced. The header row picks out the columns
 * required for the search type, and each later row becomes a map of raw cell texts while the
 * distinct non-empty codes of each kind are gathered into sets. Each set is checked against its
 * base-data entity in one query, and the resulting number-to-record maps let addToEntry replace
 * codes with ids. All problems come back as text under "errorString" rather than as thrown
 * exceptions, except for IOException from reading the stream.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Stateless holder of static helpers; the only entry point is dealWorkbookDatas, and every other
 * method serves it.
 */
public class BomBatchImportUtils {

    /**
     * Records exceptions caught while validating and converting rows, before their short text is
     * returned to the caller.
     */
    private static Log log = LogFactory.getLog(BomBatchImportUtils.class);

    /**
     * Returns a map that always holds both "errorString" and "resultString"; at most one is
     * non-empty, and when an error is set the result stays "". queryType picks the column set,
     * oldExcelData is earlier JSON output to append to, and uid is copied into every produced
     * object.
     */
    public static Map<String, String> dealWorkbookDatas(InputStream inputStream, String oldExcelData, String queryType, String uid)
        throws IOException {
        Map<String, String> resultMap = new HashMap<>(16);
        resultMap.put("errorString", "");
        resultMap.put("resultString", "");
        XSSFWorkbook wb = (XSSFWorkbook)WorkbookFactory.create(inputStream);
        XSSFSheet sheet =wb.getSheetAt(0);
        // The workbook is closed here and the sheet is read afterwards, so any change must keep
        // the sheet usable after close or move the close later.
        wb.close();
        if(sheet == null){
            resultMap.put("errorString", String.format(getModelError(), "wb.getSheetAt(0) == null"));
            return resultMap;
        }
        XSSFRow firstRow = sheet.getRow(0);
        if (firstRow == null) {
            resultMap.put("errorString", String.format(getModelError(), "sheet.getRow(0) == null"));
            return resultMap;
        }
        XSSFRow secondRow = sheet.getRow(1);
        if (secondRow == null) {
            // Only the first data row is checked here, so a header followed by an empty second row
            // is rejected even if later rows hold data.
            resultMap.put("errorString", String.format(getModelError(), ResManager.loadKDString("Excel中无数据。", "BomBatchImportUtils_0", "mmc-pdm-formplugin", new Object[0])));
            return resultMap;
        }
        // Maps each required header text to its column index; other headers are ignored and never
        // stored.
        Map<String, Integer> dataTypeMap = new HashMap<>(8);
        // 必须的列必须存在
        Set<String> leastAttr = initColumnNames(queryType);
        for(int i = 0; i < firstRow.getLastCellNum(); i++){
            String columnName = getCellString(firstRow.getCell(i));
            // Only required columns are stored in dataTypeMap, so a repeated required header is
            // rejected while repeated optional headers pass unnoticed.
            if(dataTypeMap.get(columnName) != null){
                StringBuilder fields = new StringBuilder();
                fields.append(ResManager.loadKDString("表结构错误，数据列", "BomBatchImportUtils_1", "mmc-pdm-formplugin", new Object[0]))
                    .append(columnName).append(ResManager.loadKDString("不允许重复。", "BomBatchImportUtils_2", "mmc-pdm-formplugin", new Object[0]));
                resultMap.put("errorString", fields.toString());
                return resultMap;
            }
            if(leastAttr.contains(columnName)){
                dataTypeMap.put(columnName, i);
            }
        }
        // All missing required columns are reported together, one per line. An unknown queryType
        // gives an empty set, so this check passes, no row yields data, and the final result is
        // "".
        String chkMsg = checkColumnExists(dataTypeMap, leastAttr);
        if(!StringUtils.isEmpty(chkMsg)){
            resultMap.put("errorString",chkMsg);
            return  resultMap;
        }
        // 数据校验
        int sheetSize = sheet.getLastRowNum();
        List<Map<String, String>> dataList = new ArrayList<>(sheetSize);
        Set<String> materialNumberSet = new HashSet<>(16);
        Set<String> bomVersionNumberSet = new HashSet<>(16);
        Set<String> wbsNumberSet = new HashSet<>(16);
        Set<String> insteadNumberSet = new HashSet<>(16);
        Set<String> configurecodeNumberSet = new HashSet<>(16);
        Set<String> featureTypeNumberSet = new HashSet<>(16);
        // Set once a row's material cell holds the template's tip text; the checks at the top and
        // bottom of the loop then stop reading any further rows.
        boolean isLastRow = false;
        for(int i = 1; i <= sheetSize; i++) {
            XSSFRow dataRow = sheet.getRow(i);
            if (dataRow == null) {
                continue;
            }
            if (isLastRow) {
                break;
            }
            boolean isfindData = false;
            Map<String, String> map = new HashMap<>();
            // leastAttr is a HashSet, so columns are visited in no fixed order; each column is
            // handled by whichever matcher equals its header, and dataTypeMap.get cannot be null
            // because checkColumnExists already ensured every required column has an index.
            for (String columnName : leastAttr) {
                // 取得当前列的数据
                Cell cell = dataRow.getCell(dataTypeMap.get(columnName).intValue());
                String cellValue = getCellString(cell);
                if (isMaterialNumberColumn(columnName)) {
                    if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
                        // A material cell equal to the tip sentence marks the end of real data, so
                        // the row is dropped and reading stops.
                        if (isTipsValue(cellValue)) {
                            isLastRow = true;
                            break;
                        }
                        materialNumberSet.add(cellValue);
                        isfindData = true;
                    }
                    // The raw text is stored even when empty, so every row map holds a key for
                    // each required column and addToEntry can treat empty and absent the same way.
                    map.put("querymaterial", cellValue);
                }
                if (isBomVersionNumberColumn(columnName)) {
                    if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
                        bomVersionNumberSet.add(cellValue);
                        isfindData = true;
                    }
                    map.put("querybomversion", cellValue);
                }
                if (isFeatureTypeNumberColumn(columnName)) {
                    if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
                        featureTypeNumberSet.add(cellValue);
                        isfindData = true;
                    }
                    map.put("queryfeaturetype", cellValue);
                }
                if (isWbsNumberColumn(columnName)) {
                    if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
                        wbsNumberSet.add(cellValue);
                        isfindData = true;
                    }
                    map.put("querybomwbs", cellValue);
                }
                if (isInsteadNumberColumn(columnName)) {
                    if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
                        insteadNumberSet.add(cellValue);
                        isfindData = true;
                    }
                    map.put("queryinsteadnum", cellValue);
                }
                if (isConfigureCodeNumberColumn(columnName)) {
                    if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
                        configurecodeNumberSet.add(cellValue);
                        isfindData = true;
                    }
                    map.put("queryconfigurecode", cellValue);
                }
                // Quantity is stored but never sets isfindData, so a row with only a quantity
                // filled in is skipped.
                if (isQtyColumn(columnName)) {
                    map.put("queryqty", cellValue);
                }
            }
            if (isLastRow) {
                break;
            }
            // Rows whose identifier cells are all empty are left out, while blank rows in the
            // middle of the sheet do not end the scan.
            if (isfindData) {
                dataList.add(map);
            }

        }
        // Each check throws KDBizException on the first set containing unknown codes, so only that
        // set's codes are reported. Errors from the lookups and from quantity parsing in
        // addToEntry are caught below and returned as text.
        try {
            Map<String, DynamicObject> configureDyMap = checkExcelConfigureCodeDataValidity(configurecodeNumberSet);
            Map<String, DynamicObject> materialDyMap = checkExcelMaterialDataValidity(materialNumberSet);
            Map<String, DynamicObject> bomversionDyMap = checkExcelBomVersionDataValidity(bomVersionNumberSet);
            Map<String, DynamicObject> insteadnumDyMap = checkExcelInsteadNumDataValidity(insteadNumberSet);
            Map<String, DynamicObject> wbsnumDyMap = checkExcelWBSNumDataValidity(wbsNumberSet);
            Map<String, DynamicObject> featureTypeDyMap = checkExcelFeatureTypeDataValidity(featureTypeNumberSet);
            String resultStr = addToEntry(dataList, configureDyMap, materialDyMap, bomversionDyMap, wbsnumDyMap, insteadnumDyMap,
                featureTypeDyMap, oldExcelData, uid);
            resultMap.put("resultString",resultStr);
        } catch (Exception e) {
            log.error(e);
            String errorMsg = PlatformUtils.getSimpleExceptionString(e);
            resultMap.put("errorString",errorMsg);
        }
        return resultMap;
    }

    /**
     * Exact, case-sensitive comparison with the localized tip text, so the tip must appear
     * unchanged in the material column.
     */
    private static boolean isTipsValue(String objectValue) {
        String tipsName = getBackSearchExcelTips();
        return tipsName.equals(objectValue);
    }

    /**
     * Public so the template that writes the tip row and this reader use the same localized
     * sentence.
     */
    public static String getBackSearchExcelTips() {
        return ResManager.loadKDString("提示：特征类和物料不能同时填写在一行中。", "BomBatchImportUtils_3", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * Forward search needs a configure-code column and back search needs a feature-type column;
     * the other five headers are common to both. Header names come from localized resources, so
     * the template must use the same language as the server.
     */
    private static Set<String> initColumnNames(String queryType) {
        Set<String> leastAttr = new HashSet<>();
        if ("bombatchforwardsearch".equalsIgnoreCase(queryType)) {
            leastAttr.add(getQueryMaterialHeadName());
            leastAttr.add(getQueryConfigureCodeHeadName());
            leastAttr.add(getQueryBomVersionHeadName());
            leastAttr.add(getQueryWBSNumHeadName());
            leastAttr.add(getQueryInsteadNumHeadName());
            leastAttr.add(getQueryQtyHeadName());
        } else if ("bombatchbacksearch".equalsIgnoreCase(queryType)) {
            leastAttr.add(getQueryMaterialHeadName());
            leastAttr.add(getQueryFeatureTypeHeadName());
            leastAttr.add(getQueryBomVersionHeadName());
            leastAttr.add(getQueryWBSNumHeadName());
            leastAttr.add(getQueryInsteadNumHeadName());
            leastAttr.add(getQueryQtyHeadName());
        }

        return leastAttr;
    }

    /**
     * Converts any cell to text so codes and quantities can be compared as strings; a null cell
     * gives "".
     */
    private static String getCellString(Cell xssfCell) {
        if (xssfCell == null) {
            return "";
        } else if (xssfCell.getCellType() == CellType.NUMERIC) {
            // NumberFormat.getInstance follows the default locale and keeps at most three fraction
            // digits, so with comma grouping 1234.5 becomes "1,234.5" and then "1234.5", and
            // 1.23456 becomes "1.235". A numeric code therefore loses leading zeros.
            NumberFormat n = NumberFormat.getInstance();
            double d = xssfCell.getNumericCellValue();
            return n.format(d).replace(",", "");
        } else if (xssfCell.getCellType() == CellType.BOOLEAN) {
            return String.valueOf(xssfCell.getBooleanCellValue());
        } else if (xssfCell.getCellType() == CellType.FORMULA) {
            String value = "";

            try {
                NumberFormat n = NumberFormat.getInstance();
                // For a formula cell, getNumericCellValue throws IllegalStateException when the
                // cached result is text; the catch then returns that text.
                double d = xssfCell.getNumericCellValue();
                value = n.format(d).replace(",", "");
            } catch (IllegalStateException e) {
                value = String.valueOf(xssfCell.getRichStringCellValue());
            }

            return value;
        } else {
            // String cells, and all other types not handled above, fall through to the string
            // value.
            return xssfCell.getStringCellValue();
        }
    }

    /**
     * The five lookups below differ only in entity, selected fields and the header name used in
     * error messages; all are resolved by chkBaseDataValidity.
     */
    private static Map<String, DynamicObject> checkExcelBomVersionDataValidity(Set<String> bomVersionNumberSet) {
        String selectProperties = "id,number,name";
        return chkBaseDataValidity(bomVersionNumberSet, "bd_bomversion_new", selectProperties, getQueryBomVersionHeadName());
    }

    private static Map<String, DynamicObject> checkExcelInsteadNumDataValidity(Set<String> insteadNumSet) {
        String selectProperties = "id,number,name";
        return chkBaseDataValidity(insteadNumSet, "mpdm_replaceno", selectProperties, getQueryInsteadNumHeadName());
    }

    private static Map<String, DynamicObject> checkExcelWBSNumDataValidity(Set<String> wbsNumSet) {
        String selectProperties = "id,number,name";
        return chkBaseDataValidity(wbsNumSet, "bd_wbs", selectProperties, getQueryWBSNumHeadName());
    }

    private static Map<String, DynamicObject> checkExcelFeatureTypeDataValidity(Set<String> featureTypeCodeSet) {
        // basicunit is loaded as well, but addToEntry reads only the id from feature-type records.
        String selectProperties = "id,number,name,basicunit";
        return chkBaseDataValidity(featureTypeCodeSet, "mpdm_featuretype", selectProperties, getQueryFeatureTypeHeadName());
    }

    private static Map<String, DynamicObject> checkExcelConfigureCodeDataValidity(Set<String> configureCodeSet) {
        String selectProperties = "id,number,name";
        return chkBaseDataValidity(configureCodeSet, "bd_configuredcode", selectProperties, getQueryConfigureCodeHeadName());
    }

    private static boolean isMaterialNumberColumn(String columnName) {
        return isSameColumn(columnName, getQueryMaterialHeadName());
    }

    private static boolean isConfigureCodeNumberColumn(String columnName) {
        return isSameColumn(columnName, getQueryConfigureCodeHeadName());
    }

    private static boolean isBomVersionNumberColumn(String columnName) {
        return isSameColumn(columnName, getQueryBomVersionHeadName());
    }

    private static boolean isWbsNumberColumn(String columnName) {
        return isSameColumn(columnName, getQueryWBSNumHeadName());
    }

    private static boolean isInsteadNumberColumn(String columnName) {
        return isSameColumn(columnName, getQueryInsteadNumHeadName());
    }

    private static boolean isFeatureTypeNumberColumn(String columnName) {
        return isSameColumn(columnName, getQueryFeatureTypeHeadName());
    }

    private static boolean isQtyColumn(String columnName) {
        return isSameColumn(columnName, getQueryQtyHeadName());
    }

    /**
     * Case-insensitive, so an English header such as "wbs" matches "WBS"; the leastAttr.contains
     * check in dealWorkbookDatas, by contrast, is case-sensitive.
     */
    private static boolean isSameColumn(String columnName, String headName) {
        return headName.equalsIgnoreCase(columnName);
    }

    private static String getQueryMaterialHeadName() {
        return ResManager.loadKDString("物料编码", "BomBatchImportUtils_4", "mmc-pdm-formplugin", new Object[0]);
    }

    private static String getQueryFeatureTypeHeadName() {
        return ResManager.loadKDString("特征类.编码", "BomBatchImportUtils_5", "mmc-pdm-formplugin", new Object[0]);
    }

    private static String getQueryBomVersionHeadName() {
        return ResManager.loadKDString("BOM版本号.编码", "BomBatchImportUtils_6", "mmc-pdm-formplugin", new Object[0]);
    }

    private static String getQueryInsteadNumHeadName() {
        return ResManager.loadKDString("BOM替代号", "BomBatchImportUtils_7", "mmc-pdm-formplugin", new Object[0]);
    }

    private static String getQueryWBSNumHeadName() {
        return ResManager.loadKDString("WBS", "BomBatchImportUtils_13", "mmc-pdm-formplugin", new Object[0]);
    }

    private static String getQueryQtyHeadName() {
        return ResManager.loadKDString("需求基本数量", "BomBatchImportUtils_8", "mmc-pdm-formplugin", new Object[0]);
    }

    private static String getQueryConfigureCodeHeadName() {
        return ResManager.loadKDString("配置号", "BomBatchImportUtils_9", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * Returns "" when every required column was found; otherwise one line per missing column, each
     * ended by CRLF.
     */
    private static String checkColumnExists(Map<String, Integer> dataTypeMap, Set<String> leastAttr){
        StringBuilder error = new StringBuilder();
        for (String columnName : leastAttr) {
            if (dataTypeMap.get(columnName) == null) {
                error.append(ResManager.loadKDString("表结构错误，数据列", "BomBatchImportUtils_1", "mmc-pdm-formplugin", new Object[0]))
                    .append(columnName)
                    .append(ResManager.loadKDString("不存在。", "BomBatchImportUtils_10", "mmc-pdm-formplugin", new Object[0]))
                    .append("\r\n");
            }
        }
        return error.toString();
    }

    /**
     * The %1$s placeholder receives the detail text through String.format in dealWorkbookDatas.
     */
    private static String getModelError(){
        return ResManager.loadKDString("文件内容错误，请使用导入的模板，错误信息：%1$s。", "BomBatchImportUtils_11", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * Builds one JSON object per kept row, in sheet order, replacing each code with the id from
     * its lookup map; an empty or unmatched code becomes 0L. The unit always comes from the
     * material's base unit, so a feature-type-only row gets unit 0.
     */
    private static String addToEntry(List<Map<String, String>> dataList,
     Map<String, DynamicObject> configureDyMap, Map<String, DynamicObject> materialDyMap,
     Map<String, DynamicObject> bomversionDyMap, Map<String, DynamicObject> wbsnumDyMap, Map<String, DynamicObject> insteadnumDyMap, Map<String, DynamicObject> featureTypeDyMap, String oldExcelData, String uid) {
        int size = dataList.size();
        JSONArray jsonDataArray = new JSONArray(size);
        for(int i = 0; i < size; i++){
            Map<String, String> dataMap = dataList.get(i);
            // 填充物料信息
            String materialNumber = dataMap.get("querymaterial");
            // The lookup maps contain only validated codes, so a non-empty code reaching here is
            // normally found; the null check covers empty codes, which were never added to any
            // set.
            Long materialId = !kd.bos.dataentity.utils.StringUtils.isEmpty(materialNumber) && materialDyMap.get(materialNumber) != null ? materialDyMap.get(materialNumber).getLong("id") : 0L;
            Long unitId = !kd.bos.dataentity.utils.StringUtils.isEmpty(materialNumber) && materialDyMap.get(materialNumber) != null ? materialDyMap.get(materialNumber).getDynamicObject("baseunit").getLong("id") : 0L;
            // 填充BOM版本号信息
            String bomVersionNumber = dataMap.get("querybomversion");
            Long bomVersionId = !kd.bos.dataentity.utils.StringUtils.isEmpty(bomVersionNumber) && bomversionDyMap.get(bomVersionNumber) != null ? bomversionDyMap.get(bomVersionNumber).getLong("id") : 0L;
            // 填充配置号信息
            String configureCodeNumber = dataMap.get("queryconfigurecode");
            Long configureCodeId = !kd.bos.dataentity.utils.StringUtils.isEmpty(configureCodeNumber) && configureDyMap.get(configureCodeNumber) != null ? configureDyMap.get(configureCodeNumber).getLong("id") : 0L;
            // 填充WBS信息
            String wbsNumber = dataMap.get("querybomwbs");
            Long wbsId = !kd.bos.dataentity.utils.StringUtils.isEmpty(wbsNumber) && wbsnumDyMap.get(wbsNumber) != null ? wbsnumDyMap.get(wbsNumber).getLong("id") : 0L;
            // 填充替代号信息
            String insteadNumber = dataMap.get("queryinsteadnum");
            Long insteadNumId = !kd.bos.dataentity.utils.StringUtils.isEmpty(insteadNumber) && insteadnumDyMap.get(insteadNumber) != null ? insteadnumDyMap.get(insteadNumber).getLong("id") : 0L;
            // 填充特征类信息
            String featureTypeNumber = dataMap.get("queryfeaturetype");
            Long featureTypeId = !kd.bos.dataentity.utils.StringUtils.isEmpty(featureTypeNumber) && featureTypeDyMap.get(featureTypeNumber) != null ? featureTypeDyMap.get(featureTypeNumber).getLong("id") : 0L;
            // 填充数量
            String qtyText = dataMap.get("queryqty");
            // new BigDecimal throws NumberFormatException for text such as "abc"; that reaches the
            // catch in dealWorkbookDatas and is returned as an error. "2.5" stays 2.5, while
            // empty, "0" or "-3" become 1.
            BigDecimal qty = kd.bos.dataentity.utils.StringUtils.isEmpty(qtyText) ? BigDecimal.ONE : new BigDecimal(qtyText);
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                qty = BigDecimal.ONE;
            }
            // 拼装json数据
            JSONObject jsonData = new JSONObject();
            jsonData.put("querymaterial", materialId);
            jsonData.put("querybomversion", bomVersionId);
            jsonData.put("queryconfigurecode", configureCodeId);
            jsonData.put("queryfeaturetype", featureTypeId);
            jsonData.put("querybomwbs", wbsId);
            jsonData.put("queryinsteadnum", insteadNumId);
            jsonData.put("queryqty", qty);
            jsonData.put("queryunit", unitId);
            // Every object from one upload carries the same uid passed in by the caller.
            jsonData.put("uid", uid);
            jsonDataArray.add(jsonData);
        }
        return addExcelDataJsonObject(jsonDataArray, oldExcelData);
    }

    /**
     * With no new rows the result is "", even if oldExcelData holds earlier rows. Otherwise, for
     * example, an old array of one object plus two new ones yields a three-element array, with the
     * old entries first.
     */
    private static String addExcelDataJsonObject(JSONArray jsonData, String oldExcelData) {
        if (jsonData != null && !jsonData.isEmpty()) {
            String newJsonData = jsonData.toJSONString();
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(oldExcelData)) {
                // oldExcelData must be a JSON array; text that does not parse as one throws, and
                // the exception is caught in dealWorkbookDatas.
                JSONArray oldData = JSON.parseArray(oldExcelData);
                oldData.addAll(jsonData);
                newJsonData = oldData.toJSONString();
            }
            return newJsonData;
        } else {
            return "";
        }
    }

    private static Map<String, DynamicObject> checkExcelMaterialDataValidity(Set<String> materialNumberSet) {
        String selectProperties = "id,number,name,baseunit";
        return chkBaseDataValidity(materialNumberSet, "bd_material", selectProperties, getQueryMaterialHeadName());
    }

    // 校验Excel数据是否在基础资料中存在
    private static Map<String, DynamicObject> chkBaseDataValidity(Set<String> numberSet, String entityName, String selectProperties, String baseName) {
        // An empty set skips the query and returns an empty map, so unused columns cost no
        // database access and raise no error.
        if (numberSet.isEmpty()) {
            return new HashMap<>(16);
        } else {
            // One "in" query loads all codes of this kind at once, using the cached loader.
            // Matching below is exact, so codes that differ only in case or spacing are reported
            // as missing.
            QFilter qfilter = new QFilter("number", "in", numberSet);
            Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, new QFilter[]{qfilter});
            Map<String, DynamicObject> numberMap = convertToNumberMap(maps);
            StringBuilder error = new StringBuilder();
            // Every missing code is gathered first so the user sees all of them in one message,
            // one line per code, before the exception is thrown.
            for (String number : numberSet) {
                if(numberMap.get(number)== null){
                    error.append(baseName)
                        .append(number)
                        .append(ResManager.loadKDString("在基础资料中不存在。", "BomBatchImportUtils_12", "mmc-pdm-formplugin", new Object[0]))
                        .append("\r\n");
                }
            }
            if(error.length()>0){
                throw new KDBizException(error.toString());
            }
            return numberMap;
        }

    }

    /**
     * Re-keys the id-keyed result by number so callers can look records up by the code read from
     * the sheet. If two records share a number, the one visited last wins; a null or empty input
     * gives an empty map.
     */
    private static Map<String, DynamicObject> convertToNumberMap(Map<Object, DynamicObject> maps) {
        if (maps != null && !maps.isEmpty()) {
            Map<String, DynamicObject> numberMap = new HashMap<>(16);
            for (Map.Entry<Object, DynamicObject> mapEntry : maps.entrySet()) {
                DynamicObject baseData = mapEntry.getValue();
                numberMap.put(baseData.getString("number"), baseData);
            }

            return numberMap;
        } else {
            return new HashMap<>(16);
        }
    }

}
