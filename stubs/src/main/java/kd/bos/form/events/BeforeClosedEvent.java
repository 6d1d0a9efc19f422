// Stand-in of the platform's event before a form closes.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEvent {

    private static final long serialVersionUID = 1L;

    private boolean checkDataChange = true;

    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /**
     * Only stored here; on the platform, false skips the unsaved-changes prompt.
     */
    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
