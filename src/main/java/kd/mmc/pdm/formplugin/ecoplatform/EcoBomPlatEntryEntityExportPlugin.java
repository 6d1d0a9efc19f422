/*
 * Sets the file name of exported entry data to a localized title.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;

public class EcoBomPlatEntryEntityExportPlugin implements IExportEntryPlugin {

    @Override
    public void afterExportEntry(AfterExportEntryEvent e) {
        // The interface's default handling runs first; the name set afterwards is what the export
        // file receives.
        IExportEntryPlugin.super.afterExportEntry(e);
        //设置导出数据文件名
        e.setFileName(ResManager.loadKDString("导出数据_工程变更控制平台", "EcoBomPlatEntryEntityExportPlugin_01", "mmc-pdm-formplugin"));
    }

}
