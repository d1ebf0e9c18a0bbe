package app.printtool.events;

import de.pelnera.lp5printtool.MainActivity;
import de.pelnera.lp5printtool.MainActivity.ActivityCallback;

/**
 * Every kind reconnects only while the activity is resumed, so a backgrounded activity does not
 * reconnect.
 */
public final class ActivityRefreshTask implements Runnable {
    public final ActivityCallback owner;
    public final int kind;

    public ActivityRefreshTask(ActivityCallback act, int which) {
        this.kind = which;
        this.owner = act;
    }

    @Override
    public final void run() {
        if (MainActivity.isResumed(owner.activity)) {
            owner.activity.connect();
        }
    }
}
