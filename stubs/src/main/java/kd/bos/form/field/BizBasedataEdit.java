// Stand-in of the platform's business basedata field control (a basedata field control here).
package kd.bos.form.field;


public class BizBasedataEdit extends BasedataEdit {

    public BizBasedataEdit(String key) {
        super(key);
    }
}
