/*
 * Exports selected impact-range results to a spreadsheet once the progress page has bound its
 * data. The pkids parameter is converted to Long ids, and the matching rows are queried with the
 * FIELDS columns. writeExcel writes them to a temporary .xlsx file, which is offered for download
 * before the page closes. Headers and FIELDS are matched by position, so both arrays must keep the
 * same length and order.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.EventObject;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * “影响范围”导出进度页面：打开时把自定义参数pkids指定的影响范围结果写入.xlsx文件，交给用户下载后关闭
 */
public class EcoEffectRangeDataExportProgressPlugin extends AbstractFormPlugin {

    private static final String ENTITY = "pdm_ecoestimate_result";

    /** 导出的列：查询字段（含别名）与列名 */
    private static final String[] FIELDS = {"ecobillno", "org.name orgname", "material.number materialnumber",
        "material.name materialname", "effectbilltype", "effectbillno", "effectqty"};

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object pkids = this.getView().getFormShowParameter().getCustomParam("pkids");
        // Anything other than a collection, including a missing parameter, exports nothing and
        // leaves the page open.
        if (!(pkids instanceof Collection)) {
            return;
        }
        Set<Long> ids = new HashSet<Long>(16);
        for (Object id : (Collection<?>)pkids) {
            // Each id is converted through its text form, so Long, Integer or numeric strings all
            // work, while non-numeric text throws NumberFormatException.
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        QFilter filter = new QFilter("id", "in", ids);
        // id is queried along with FIELDS but is not written to the sheet.
        DynamicObjectCollection results = QueryServiceHelper.query(ENTITY, "id," + String.join(",", FIELDS),
            new QFilter[] {filter});
        File file = this.writeExcel(results);
        this.getView().download(file.toURI().toString());
        this.getView().close();
    }

    private String[] getHeaders() {
        return new String[] {
            ResManager.loadKDString("变更单号", "EcoEffectRangeDataExportProgressPlugin_0", "mmc-pdm-formplugin"),
            ResManager.loadKDString("组织", "EcoEffectRangeDataExportProgressPlugin_1", "mmc-pdm-formplugin"),
            ResManager.loadKDString("物料编码", "EcoEffectRangeDataExportProgressPlugin_2", "mmc-pdm-formplugin"),
            ResManager.loadKDString("物料名称", "EcoEffectRangeDataExportProgressPlugin_3", "mmc-pdm-formplugin"),
            ResManager.loadKDString("影响单据类型", "EcoEffectRangeDataExportProgressPlugin_4", "mmc-pdm-formplugin"),
            ResManager.loadKDString("影响单据编号", "EcoEffectRangeDataExportProgressPlugin_5", "mmc-pdm-formplugin"),
            ResManager.loadKDString("影响数量", "EcoEffectRangeDataExportProgressPlugin_6", "mmc-pdm-formplugin")};
    }

    /**
     * 一行表头，每条结果一行；数量写为数值，其余写为文本
     */
    private File writeExcel(DynamicObjectCollection results) {
        // The yyyyMMddHHmmss timestamp suffix also becomes the sheet name.
        String fileName = ResManager.loadKDString("影响范围", "EcoEffectRangeDataExportProgressPlugin_7",
            "mmc-pdm-formplugin") + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The workbook is closed on both success and failure; an IOException from creating or
        // writing the temp file becomes a KDBizException with code export-error.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(fileName);
            String[] headers = this.getHeaders();
            Row head = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                head.createCell(i).setCellValue(headers[i]);
            }
            // Data rows start at 1 because row 0 holds the headers.
            int rowNum = 1;
            for (DynamicObject result : results) {
                Row row = sheet.createRow(rowNum++);
                for (int i = 0; i < FIELDS.length; i++) {
                    // The last space-separated token is the result key, so org.name orgname reads
                    // orgname and ecobillno reads ecobillno.
                    String[] field = FIELDS[i].split(" ");
                    setCellValue(row.createCell(i), result.get(field[field.length - 1]));
                }
            }
            // createTempFile puts a generated part between the name and the .xlsx suffix, inside
            // the system temp directory.
            File file = File.createTempFile(fileName, ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            return file;
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("export-error",
                ResManager.loadKDString("导出失败", "EcoEffectRangeDataExportProgressPlugin_8", "mmc-pdm-formplugin")));
        }
    }

    private static void setCellValue(Cell cell, Object value) {
        if (value instanceof BigDecimal) {
            // A quantity such as 12.5 is written as a double so the cell is numeric; a null value
            // leaves the cell blank.
            cell.setCellValue(((BigDecimal)value).doubleValue());
        } else if (value != null) {
            cell.setCellValue(value.toString());
        }
    }
}
