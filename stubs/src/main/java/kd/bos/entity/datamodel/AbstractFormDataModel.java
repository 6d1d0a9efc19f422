// Stand-in of the platform's form data model: values of the header and of entry rows (nested ones
// under the current row of their parent entry), change events to the plug-ins outside init mode,
// and the changed state of the data.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.Store;

public class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;

    private final List<IDataModelChangeListener> listeners = new ArrayList<>();

    private final Map<String, Integer> currentRows = new HashMap<>();

    private DynamicObject dataEntity;

    private int initLevel;

    private boolean dataChanged;

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** A new data entity; a bill status starts as draft "A". */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        if (type.getProperty("billstatus") != null) {
            dataEntity.set("billstatus", "A");
        }
    }

    /** A copy of the stored record of that key (a new entity when none is stored). */
    public void load(Object pkId) {
        DynamicObject rec = Store.get(type.getName(), pkId);
        if (rec == null) {
            createNewData();
        } else {
            dataEntity = Store.copy(rec);
        }
    }

    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName.toLowerCase(), row);
    }

    private int currentRow(String entryName) {
        Integer row = currentRows.get(entryName.toLowerCase());
        return row == null ? 0 : row;
    }

    /** The property of that name in the header or an entry (header first), or null. */
    public DynamicProperty getProperty(String name) {
        for (DynamicObjectType t : type.getAllEntities().values()) {
            if (t.getProperty(name) != null) {
                return t.getProperty(name);
            }
        }
        return null;
    }

    /** The header or entry type holding the property. */
    private DynamicObjectType typeOf(String name) {
        DynamicProperty p = getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        return p.getParent();
    }

    /** The entity holding the field at that row (entry fields), or the header; null past the rows. */
    private DynamicObject owner(String name, int row) {
        DynamicObjectType t = typeOf(name);
        return t == type ? dataEntity : getEntryRowEntity(t.getName(), row);
    }

    private int rowOf(String name) {
        DynamicObjectType t = typeOf(name);
        return t == type ? 0 : currentRow(t.getName());
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, rowOf(name));
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject owner = owner(name, row);
        return owner == null ? null : owner.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, rowOf(name));
    }

    /** Sets the value (a basedata field also by its key); a change fires propertyChanged outside init. */
    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject owner = owner(name, row);
        if (owner == null) {
            return;
        }
        Object old = owner.get(name);
        owner.set(name, value);
        Object now = owner.get(name);
        if (initLevel == 0 && !same(old, now)) {
            int rowIndex = owner == dataEntity ? 0 : row;
            PropertyChangedArgs e = new PropertyChangedArgs(owner.getDynamicObjectType().getProperty(name),
                new ChangeData[] {new ChangeData(rowIndex, old, now)});
            fire(l -> l.propertyChanged(e));
        }
    }

    /** Delivers an event to every listener (those added meanwhile wait for the next one). */
    private void fire(Consumer<IDataModelChangeListener> event) {
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            event.accept(l);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The rows of the entry; a nested entry's rows are those under its parent entry's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        DynamicObjectType t = typeOf(entryName);
        DynamicObject parent = t == type ? dataEntity : getEntryRowEntity(t.getName(), currentRow(t.getName()));
        return parent == null ? new DynamicObjectCollection() : parent.getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int createNewEntryRow(String entryName) {
        return insertEntryRow(entryName, getEntryRowCount(entryName));
    }

    /** Puts the given row (a new one when null) at that index, or last when past the end. */
    @Override
    public int createNewEntryRow(String entryName, int row, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        DynamicObject r = rowData != null ? rowData : new DynamicObject(rows.getDynamicObjectType());
        int index = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(index, r);
        renumber(rows);
        dataChanged = true;
        setEntryCurrentRowIndex(entryName, index);
        return index;
    }

    @Override
    public int insertEntryRow(String entryName, int row) {
        return createNewEntryRow(entryName, row, null);
    }

    @Override
    public int[] appendEntryRow(String entryName, int row, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = insertEntryRow(entryName, row < 0 ? -1 : row + i);
        }
        return rows;
    }

    /** New rows at the end, their fields set from the setter's rows (basedata by key). */
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
        int[] rows = new int[setter.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryName);
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < values.length && f < setter.getFields().size(); f++) {
                setValue(setter.getFields().get(f), values[f], rows[i]);
            }
        }
        return rows;
    }

    private static void renumber(DynamicObjectCollection rows) {
        DynamicProperty seq = rows.getDynamicObjectType() == null ? null : rows.getDynamicObjectType().getProperty("seq");
        for (int i = 0; seq != null && i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entryName, int row) {
        deleteEntryRows(entryName, new int[] {row});
    }

    /** Deletes the rows; outside init beforeDeleteRow (which can keep them) and afterDeleteRow fire. */
    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        if (initLevel == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(rowIndexes);
            fire(l -> l.beforeDeleteRow(before));
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
        if (initLevel == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(rowIndexes);
            fire(l -> l.afterDeleteRow(after));
        }
    }

    @Override
    public void deleteEntryData(String entryName) {
        int[] all = new int[getEntryRowCount(entryName)];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        deleteEntryRows(entryName, all);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    /** Rows added or deleted, or any field of the header or of a row flagged as changed. */
    @Override
    public boolean getDataChanged() {
        return dataChanged || !getChangeDesc().isEmpty();
    }

    /** False clears every changed flag; true marks the data changed. */
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed && dataEntity != null) {
            clear(dataEntity);
        }
    }

    private static void clear(DynamicObject obj) {
        obj.getDataEntityState().clearBizChanged();
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getOrdinal())) {
                    clear(row);
                }
            }
        }
    }

    /** The changed fields: header ones after the header tag, then per entry row. */
    @Override
    public String getChangeDesc() {
        List<String> parts = new ArrayList<>();
        describe(dataEntity, "\u5355\u636e\u5934", parts);
        return String.join("\n", parts);
    }

    private static void describe(DynamicObject obj, String where, List<String> parts) {
        if (obj == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        List<DynamicProperty> entries = new ArrayList<>();
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                entries.add(p);
            } else if (obj.getDataEntityState().isBizChanged(p.getOrdinal())) {
                names.add(p.getName());
            }
        }
        if (!names.isEmpty()) {
            parts.add(where + ": " + String.join(", ", names));
        }
        for (DynamicProperty p : entries) {
            DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p.getOrdinal());
            for (int i = 0; i < rows.size(); i++) {
                describe(rows.get(i), ((EntryProp) p).getCaption() + " #" + (i + 1), parts);
            }
        }
    }
}
