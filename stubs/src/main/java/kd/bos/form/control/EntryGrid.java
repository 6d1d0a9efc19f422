// Stand-in of the platform's grid of an entry.
package kd.bos.form.control;


public class EntryGrid extends AbstractGrid {

    public EntryGrid(String key) {
        super(key);
    }
}
