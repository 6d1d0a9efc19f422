// Stand-in of the platform's grid of an entry.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends AbstractGrid {

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }
}
