// Stand-in of the platform's event before an operation runs; its source is the operation.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEvent {

    private static final long serialVersionUID = 1L;

    public BeforeDoOperationEventArgs(Object operate) {
        super(operate);
    }
}
