// Stand-in of the platform's plug-in contract for exporting an entry grid.
package kd.bos.form.plugin;

public interface IExportEntryPlugin {

    default void afterExportEntry(AfterExportEntryEvent e) {
    }
}
