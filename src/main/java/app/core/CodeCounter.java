/*
 * Maps each status code to the number of times it was seen; keys have no order.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Count of each HTTP status code returned by the mind scan service.
 */
public final class CodeCounter {
    final Map<Integer, Long> counts = new HashMap<>();
}
