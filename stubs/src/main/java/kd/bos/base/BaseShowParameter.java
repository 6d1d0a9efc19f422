// Stand-in of the platform's show parameter of a bill or basedata form: adds the record's key.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        return pkId == null ? super.toString() : super.toString() + " pkId=" + pkId;
    }
}
