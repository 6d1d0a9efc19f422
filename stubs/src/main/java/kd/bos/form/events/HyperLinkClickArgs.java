// Stand-in of the platform's arguments of a hyperlink click; cancelling stops the default opening.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends CancelEvent {

    private static final long serialVersionUID = 1L;

    public HyperLinkClickArgs(EventObject hyperLinkClickEvent) {
        super(hyperLinkClickEvent);
    }

    public EventObject getHyperLinkClickEvent() {
        return (EventObject) getSource();
    }
}
