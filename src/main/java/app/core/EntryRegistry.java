package app.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A registry of keyed entries, each with a timestamp and a count.
 */
public final class EntryRegistry {

    /** The pairing of a timestamp with the count of how many times it was encountered. */
    public static final class Entry {
        /**
         * Both fields are public and mutable with no locking. Callers updating an entry must
         * synchronise on the map themselves.
         */
        public long timestamp; public int count;
        public Entry(final long ts) { timestamp = ts; count = 1; }
    }

    /** The pool of registered items. */
    public final Map<String, Entry> entries;

    /** Constructs an empty, new registry. */ public EntryRegistry() { this.entries = Collections.synchronizedMap(new HashMap<>()); }

}
