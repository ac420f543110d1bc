/*
 * Wraps another RetryBackoff and multiplies each of its delays by a random factor between 0.9 and
 * 1.1.
 */
package app.core;

import java.util.Random;

public final class JitteredBackoff implements RetryBackoff {
    private Random   random;
    private RetryBackoff backoff;
    private double   jitter;

    public JitteredBackoff()
    {
    }

    public JitteredBackoff(final RetryBackoff backoff)
    {
        this(backoff, new Random());
    }

    /**
     * A null backoff is rejected, and jitter is fixed at 0.1.
     */
    private JitteredBackoff(final RetryBackoff backoff, final Random random)
    {
        if (backoff == null)
        {
            throw new NullPointerException("backoff must not be null"); //$NON-NLS-1$
        }
        this.backoff = backoff;
        jitter = 0.1;
        this.random = random;
    }

    // Compute jittered backoff milliseconds
    @Override
    public long getDelayMillis(final int iteration)
    {
        final double min = 1.0 - jitter;
        // Example: with a base delay of 1000 and nextDouble 0.5 the factor is 0.9 + 0.2 * 0.5 =
        // 1.0, giving 1000; with nextDouble 0 the result is 900. The long cast truncates any
        // fraction.
        final double max = min + (1.0 + jitter - min) * random.nextDouble();    // [1-jitter, 1+jitter]
        return (long) (max * backoff.getDelayMillis(iteration));

    }
}
