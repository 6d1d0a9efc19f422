// Stand-in of the platform's business basedata field control (a basedata field control here).
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class BizBasedataEdit extends BasedataEdit {

    public BizBasedataEdit(String key, IFormView view) {
        super(key, view);
    }
}
