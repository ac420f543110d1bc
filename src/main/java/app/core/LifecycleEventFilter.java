package app.core;

import java.util.HashSet;
import java.util.Set;

final class LifecycleEventFilter implements EventFilter {
  private static Set<SessionEvent.Type> LIFECYCLE_TYPES = new HashSet<SessionEvent.Type>() {{
    add(SessionEvent.Type.START);
    add(SessionEvent.Type.RESUME);
    add(SessionEvent.Type.PAUSE);
    add(SessionEvent.Type.STOP);
  }};

  /** Ownerless lifecycle events match when their key hash is not a multiple of this value. */
  private int modulus;

  public LifecycleEventFilter(int mod) {
    modulus = mod;
  }

  @Override public final boolean accept(SessionEvent last) {
    // Only START, RESUME, PAUSE and STOP events with no owner are candidates; both info and key
    // must be non-null or this throws.
    boolean isCandiate = LIFECYCLE_TYPES.contains(last.type) && last.info.owner == null;
    // A modulus of zero throws ArithmeticException; taking abs after the remainder keeps negative
    // hash codes working.
    boolean passesNth = Math.abs(last.info.key.hashCode() % modulus) != 0;
    return isCandiate && passesNth;
  }
}
