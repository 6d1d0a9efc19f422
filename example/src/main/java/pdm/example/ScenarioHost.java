package pdm.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportRunner;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormRuntime;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.formplugin.mftbom.bomsearch.batch.BomBatchImportUtils;

/**
 * The example host: plays the platform's part for one scenario file. It puts the scenario's records
 * into the store, opens the form, list or report with the named plug-ins, delivers the user's
 * actions as the platform's events and prints what the user would see.
 */
public class ScenarioHost {

    /**
     * Index of the next FormRuntime.shown() line to print. It only grows during a run, so each
     * shown line is printed once.
     */
    private static int shown;

    public static void main(String[] args) throws Exception {
        // The workbook library logs through log4j; without a logging back end it logs plainly.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // args[0] must be the scenario path, and the file is decoded as UTF-8 before fastjson
        // parses it.
        JSONObject sc = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        if (sc.containsKey("data")) {
            // Records are loaded before any form, report or import runs, so every later part can
            // read them.
            Store.load(sc.getJSONObject("data"));
        }
        if (sc.containsKey("form")) {
            // The "actions" key may be missing; runForm treats a null array as no actions.
            runForm(sc.getJSONObject("form"), sc.getJSONArray("actions"));
        }
        if (sc.containsKey("report")) {
            runReport(sc.getJSONObject("report"));
        }
        if (sc.containsKey("import")) {
            runImport(sc.getJSONObject("import"));
        }
        // Catches any lines shown since the last flush, such as those from the import, which does
        // not flush on its own.
        flush();
        // This list is printed after all parts have run, so it includes writes from the form, the
        // report and the import alike.
        for (DynamicObject rec : Store.written()) {
            System.out.println("written to the store: " + rec);
            print(rec, "  ");
        }
        for (DynamicObject rec : Store.removed()) {
            System.out.println("deleted from the store: " + rec);
        }
    }

    /** Prints the lines shown to the user since the last call. */
    private static void flush() {
        List<String> lines = FormRuntime.shown();
        // Printing resumes where the previous call stopped. For example, if 3 lines were printed
        // and the list now holds 5, only indexes 3 and 4 are printed.
        for (; shown < lines.size(); shown++) {
            System.out.println("  | " + lines.get(shown));
        }
    }

    private static String[] names(Object plugin) {
        // A plug-in value is either one class name or a JSON array of names. Any other single
        // value must be a String, or the cast throws.
        return plugin instanceof JSONArray ? ((JSONArray) plugin).stream().map(Object::toString).toArray(String[]::new) : new String[] {(String) plugin};
    }

    private static void runForm(JSONObject f, JSONArray actions) {
        System.out.println("open " + f.getString("id") + " with " + f.get("plugin"));
        // Keys missing from the form object reach the show parameter as null, because fastjson
        // getters return null for absent keys.
        FormRuntime view = FormRuntime.open(FormRuntime.parameter(f.getString("id"), f.getString("list"),
            f.getJSONObject("params"), f.getString("status"), f.get("pkId")), names(f.get("plugin")));
        JSONObject cache = f.getJSONObject("cache");
        // Cache entries are put only after FormRuntime.open returns, so the actions that follow
        // find them.
        if (cache != null) {
            for (String k : cache.keySet()) {
                view.getPageCache().put(k, cache.getString(k));
            }
        }
        flush();
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject a = actions.getJSONObject(i);
            System.out.println("> " + a.toJSONString());
            List<FormRuntime> children = view.getChildren();
            // With "child": true the action goes to the last child page. If the form has no child
            // pages, get(-1) throws IndexOutOfBoundsException.
            act(a.getBooleanValue("child") ? children.get(children.size() - 1) : view, a);
            flush();
            // With printEach the view is printed after every action; without it, the view is
            // printed once after the last action.
            if (f.getBooleanValue("printEach")) {
                printView(view);
            }
        }
        if (!f.getBooleanValue("printEach")) {
            printView(view);
        }
    }

    /** The form's data, the states set, its page cache (long values by length) and its child pages. */
    private static void printView(FormRuntime view) {
        System.out.println("form " + view.getFormShowParameter().getFormId() + (view.isOpen() ? "" : " (closed)"));
        // List pages print no data entity, only their states, page cache and child pages.
        if (!(view.getFormShowParameter() instanceof ListShowParameter)) {
            print(view.getModel().getDataEntity(), "  ");
        }
        if (!view.getStates().isEmpty()) {
            System.out.println("  states: " + view.getStates());
        }
        StringBuilder cache = new StringBuilder();
        for (Map.Entry<String, String> e : view.getPageCache().getAll().entrySet()) {
            String v = e.getValue();
            // A value longer than 60 characters shows only its length; for example, a
            // 200-character value prints as "<200 chars>".
            cache.append(' ').append(e.getKey()).append('=').append(v.length() > 60 ? "<" + v.length() + " chars>" : v);
        }
        if (cache.length() > 0) {
            System.out.println("  page cache:" + cache);
        }
        for (FormRuntime child : view.getChildren()) {
            System.out.println("child page " + child.getFormShowParameter());
            print(child.getModel().getDataEntity(), "  ");
        }
    }

    private static void act(FormRuntime view, JSONObject a) {
        // Each action object is matched against its keys in this fixed order, and the first key
        // found wins, so an object holding both "click" and "setValue" only clicks. A missing
        // "row" reads as 0.
        int row = a.getIntValue("row");
        if (a.containsKey("click")) {
            view.click(a.getString("click"));
        } else if (a.containsKey("setValue")) {
            view.edit(a.getString("setValue"), a.get("value"), row);
        } else if (a.containsKey("rowClick")) {
            view.rowClick(a.getString("rowClick"), row);
        } else if (a.containsKey("select")) {
            view.select(a.getString("select"), a.getJSONArray("rows").toArray());
        } else if (a.containsKey("hyperlink")) {
            view.hyperLinkClick(a.getString("hyperlink"), row, a.get("pk"), a.get("entryPk"));
        } else if (a.containsKey("f7")) {
            view.f7(a.getString("f7"), row);
        } else if (a.containsKey("pick")) {
            // Hands the chosen ids to the view's closed callback as rows built by
            // FormRuntime.rows, as a selection from a pop-up would.
            view.closedCallBack(a.getString("pick"), FormRuntime.rows(a.getJSONArray("ids").toArray()));
        } else if (a.containsKey("answer")) {
            // The answer is given to FormRuntime itself, not to the view chosen for this action.
            FormRuntime.answer(a.getString("answer"), MessageBoxResult.valueOf(a.getString("result")));
        } else if (a.containsKey("addRow")) {
            view.addRow(a.getString("addRow"));
        } else if (a.containsKey("deleteRows")) {
            // Each row must be a JSON number; any other value fails the cast.
            int[] rows = a.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray();
            view.deleteRows(a.getString("deleteRows"), rows);
        } else if (a.containsKey("operation")) {
            view.operate(a.getString("operation"));
        } else if (a.containsKey("close")) {
            view.close();
        } else if (a.containsKey("release")) {
            view.release();
        } else if (a.containsKey("exportEntry")) {
            view.exportEntry(a.getString("exportEntry"));
        } else {
            // An unknown action stops the run with an exception.
            throw new IllegalArgumentException("unknown action " + a);
        }
    }

    private static void runReport(JSONObject r) throws Exception {
        // Each head filter is a triple of field, operator and value, read by position.
        List<QFilter> head = new ArrayList<>();
        JSONArray hf = r.getJSONArray("head");
        for (int i = 0; hf != null && i < hf.size(); i++) {
            JSONArray h = hf.getJSONArray(i);
            head.add(new QFilter(h.getString(0), h.getString(1), h.get(2)));
        }
        Object node = r.get("node");
        // A string node is passed as it stands; any other node is serialised to JSON text.
        String nodeText = node == null ? null : node instanceof String ? (String) node : JSON.toJSONString(node);
        for (String cls : names(r.get("plugin"))) {
            // The parameter is built anew for each plug-in class from the same scenario values.
            ReportQueryParam param = ReportRunner.param(r.getString("id"), r.getJSONObject("filter"), head,
                r.getString("sort"));
            // Each plug-in class needs a public no-argument constructor.
            Object plugin = Class.forName(cls).getDeclaredConstructor().newInstance();
            System.out.println("report " + r.getString("id") + " with " + cls + " filter " + param.getFilter());
            // A tree plug-in prints its nodes. Anything else is cast to a list plug-in, so a class
            // of neither kind throws ClassCastException.
            if (plugin instanceof AbstractReportTreeDataPlugin) {
                List<TreeNode> nodes = ReportRunner.tree((AbstractReportTreeDataPlugin) plugin, param, nodeText);
                for (TreeNode n : nodes == null ? Collections.<TreeNode>emptyList() : nodes) {
                    System.out.println("  node " + n);
                }
            } else {
                AbstractReportListDataPlugin list = (AbstractReportListDataPlugin) plugin;
                DataSet rows = ReportRunner.list(list, param, nodeText);
                flush();
                // A null data set prints no columns or rows. The continue skips the later flush,
                // which is why the flush just above runs first.
                if (rows == null) {
                    continue;
                }
                System.out.println("  columns " + ReportRunner.columns(list, r.getJSONArray("columns"), rows.getRowMeta()));
                String[] fields = rows.getRowMeta().getFieldNames();
                for (kd.bos.algo.Row row : rows) {
                    StringBuilder sb = new StringBuilder("  row");
                    // Fields are read by position, and append leaves out values that text() treats
                    // as empty.
                    for (int i = 0; i < fields.length; i++) {
                        append(sb, fields[i], row.get(i));
                    }
                    System.out.println(sb);
                }
            }
            flush();
        }
    }

    /** The workbook is the file given, or one made from the given rows of cells. */
    private static void runImport(JSONObject imp) throws Exception {
        InputStream in;
        // A file given is read as it stands. Otherwise the rows of cells are built into an
        // in-memory xlsx workbook: numbers become numeric cells, null leaves the cell unset, and
        // any other value becomes text.
        if (imp.containsKey("file")) {
            in = new FileInputStream(imp.getString("file"));
        } else {
            try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                Sheet sheet = wb.createSheet();
                JSONArray rows = imp.getJSONArray("rows");
                for (int i = 0; i < rows.size(); i++) {
                    Row row = sheet.createRow(i);
                    JSONArray cells = rows.getJSONArray(i);
                    for (int c = 0; c < cells.size(); c++) {
                        Object v = cells.get(c);
                        if (v instanceof Number) {
                            // Numbers are stored as doubles, so 10 becomes the numeric cell value
                            // 10.0.
                            row.createCell(c).setCellValue(((Number) v).doubleValue());
                        } else if (v != null) {
                            row.createCell(c).setCellValue(v.toString());
                        }
                    }
                }
                // The workbook is written into the byte buffer before try-with-resources closes
                // both, and the input stream reads a copy of those bytes.
                wb.write(out);
                in = new ByteArrayInputStream(out.toByteArray());
            }
        }
        System.out.println("import " + imp.getString("queryType"));
        Map<String, String> result = BomBatchImportUtils.dealWorkbookDatas(in, imp.getString("oldExcelData"),
            imp.getString("queryType"), imp.getString("uid"));
        // A key missing from the result map prints as null.
        System.out.println("  resultString: " + result.get("resultString"));
        System.out.println("  errorString: " + result.get("errorString"));
    }

    /** Prints the entity's non-empty fields, then its entry rows indented. */
    private static void print(DynamicObject obj, String indent) {
        // The top line is labelled with the entity type's name.
        print(obj, indent, obj.getDynamicObjectType().getName());
    }

    private static void print(DynamicObject obj, String indent, String label) {
        StringBuilder sb = new StringBuilder(indent).append(label);
        List<DynamicProperty> entries = new ArrayList<>();
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getOrdinal());
            // Entry properties are printed afterwards as nested rows. The exception is a
            // multi-select collection, whose rows carry fbasedataid; it prints inline as a list
            // through text().
            if (p instanceof EntryProp && !(v instanceof DynamicObjectCollection && isMulti((DynamicObjectCollection) v))) {
                entries.add(p);
            } else {
                append(sb, p.getName(), v);
            }
        }
        System.out.println(sb);
        for (DynamicProperty p : entries) {
            DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p.getOrdinal());
            for (int i = 0; i < rows.size(); i++) {
                // Each entry row is labelled like "entryentity[0]" and indented two more spaces
                // than its parent.
                print(rows.get(i), indent + "  ", p.getName() + "[" + i + "]");
            }
        }
    }

    /** Appends " name=value" for a value that shows. */
    private static void append(StringBuilder sb, String name, Object v) {
        String t = text(v);
        if (t != null) {
            sb.append(' ').append(name).append('=').append(t);
        }
    }

    private static boolean isMulti(DynamicObjectCollection rows) {
        // A collection counts as multi-select when its row type has an fbasedataid property.
        return rows.getDynamicObjectType().getProperty("fbasedataid") != null;
    }

    /** A value as shown: records by id(number), dates by day (and time), null for empty values. */
    private static String text(Object v) {
        // null, "", false and any number equal to zero, such as 0 or 0.00, count as empty and are
        // left out of the output.
        if (v == null || "".equals(v) || Boolean.FALSE.equals(v)
            || v instanceof Number && new BigDecimal(v.toString()).signum() == 0) {
            return null;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            String number = d.containsProperty("number") ? d.getString("number") : null;
            // A record shows as its primary key, followed by its number when it has a non-empty
            // one; for example, key 100 with number "M1" shows as "100(M1)".
            return d.getPkValue() + (number == null || number.isEmpty() ? "" : "(" + number + ")");
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                items.add(text(row.get("fbasedataid")));
            }
            return items.isEmpty() ? null : items.toString();
        }
        if (v instanceof Date) {
            String t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            // A date at exactly midnight shows only its yyyy-MM-dd part.
            return t.endsWith(" 00:00:00") ? t.substring(0, 10) : t;
        }
        // Trailing zeros are stripped in plain notation, so 2.500 shows as 2.5 and 100.00 shows as
        // 100 rather than 1E+2.
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }
}
