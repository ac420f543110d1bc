package app.core;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RetryBarrier {
    // Default retry timeouts.
    private static final int DEFAULT_TIMEOUTS[] = new int[] { 5000, 10000 };

    // One-off timeout used for the next wait instead of the next default timeout; zero if not set.
    public long pendingTimeout;

    // Timeouts to wait for retries
    public final int timeouts[];
    // Retry wait barrier
    public final CyclicBarrier barrier;
    // Number of allowed retries
    public int attemptsLeft;

    public RetryBarrier(int timeouts[]) {
        this.timeouts = timeouts;
        // Two parties: the waiting retry and one thread that signals it early.
        this.barrier = new CyclicBarrier(2);
        this.barrier.reset();
        this.attemptsLeft = this.timeouts.length;
    }

    public RetryBarrier() {
        this.timeouts = DEFAULT_TIMEOUTS;
        this.barrier = new CyclicBarrier(2);
        this.barrier.reset();
        this.attemptsLeft = this.timeouts.length;
    }

    /**
     * Returns true when the wait ended by a signal or by timeout, and false when it was
     * interrupted, the barrier was broken, or no attempts remain.
     */
    public final boolean awaitSignal() {
        boolean done = false;

        // Return false if no more attempts can be made
        if (this.attemptsLeft > 0 || pendingTimeout > 0) {
            // Wait for the set up retry time out before reporting to the caller
            boolean broken = true;
            // A pending one-off timeout is used without spending an attempt.
            long timeout = this.pendingTimeout;

            if (timeout <= 0) {
                // Attempts are spent in order: with two timeouts the first wait uses index 0 and
                // the second index 1.
                timeout = this.timeouts[this.timeouts.length - this.attemptsLeft];
                this.attemptsLeft--;
            }
            try {
                this.barrier.await(timeout, TimeUnit.MILLISECONDS);
                broken = false;
            } catch (InterruptedException e) {
            } catch (BrokenBarrierException e) {
            } catch (TimeoutException e) {
                // The barrier needs to be reset before it can be used again
                this.barrier.reset();
                // A timeout is a normal end to the wait, so it counts as done.
                broken = false;
            }
            pendingTimeout = 0; // Reset timeout

            done = !broken;
        }
        return done;
    }
}
