// Stand-in of the platform's data model of a form: the form's data entity with its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int row);

    int getEntryRowCount(String entryName);

    int createNewEntryRow(String entryName);

    int createNewEntryRow(String entryName, int row, DynamicObject rowData);

    int insertEntryRow(String entryName, int row);

    int[] appendEntryRow(String entryName, int row, int count);

    void deleteEntryRow(String entryName, int row);

    void deleteEntryRows(String entryName, int[] rows);

    void deleteEntryData(String entryName);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    boolean getDataChanged();

    String getChangeDesc();
}
