/*
 * Plain holder of one rule, read through package-private final fields; the pattern list is stored
 * as passed, not copied, so later changes by the caller show through.
 */
package app.core;

import java.util.List;

/**
 * A client-side rule: a file whose first bytes match all the patterns is a precognized sample
 * with the given label.
 */
public final class ScanItem {
    final List<SignaturePattern> patterns;
    final String label;
    final boolean prechecked;
    final boolean online;

    /**
     * prechecked asks for a reputation lookup of the matching file, online allows its upload.
     */
    public ScanItem(List<SignaturePattern> patterns, String label, boolean prechecked, boolean online) {
        this.patterns = patterns;
        this.label = label;
        this.prechecked = prechecked;
        this.online = online;
    }
}
