package app.printtool.events;

import de.pelnera.lp5printtool.MainActivity;
import de.pelnera.lp5printtool.MainActivity.ActivityCallback;

/**
 * Both kinds reconnect only while the activity is resumed, so a backgrounded activity does not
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
        switch (kind) {
            case 0: {
                ActivityCallback callback = owner;
                if (MainActivity.isResumed(callback.activity)) {
                    callback.activity.connect();
                    return;
                }
                break;
            }
            // Kind 1 and any unknown value take the same path as kind 0.
            case 1:
            default:
                ActivityCallback callback = owner;
                if (MainActivity.isResumed(callback.activity)) {
                    callback.activity.connect();
                    return;
                }
        }
    }
}
