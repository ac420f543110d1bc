/*
 * A callable that asks the owner's queue for a forced post. This bypasses the batch-size threshold
 * but still needs an endpoint and queued events.
 */
package app.core;

import java.util.concurrent.Callable;

final class FlushTask implements Callable<Object> {
    private UpstreamImplementation owner;

    FlushTask(UpstreamImplementation owner) {
        this.owner = owner;
    }

    @Override
    public Object call() {
        this.owner.queue.schedulePost(true);
        return null;
    }
}
