// Stand-in of the platform's event after an entry grid was exported: the file name can be changed.
package kd.bos.form.plugin;

import java.util.EventObject;

public class AfterExportEntryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String fileName;

    public AfterExportEntryEvent(Object source, String fileName) {
        super(source);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
