/*
 * Immutable value holding a name, a string value, an enabled flag and a level, with
 * package-private getters for the name, value and level.
 */
package app.core;

public final class FeatureInfo {
    private final String name;
    private final String value;
    private final boolean enabled;
    private final int level;

    public FeatureInfo(String str, String str2, boolean z, int i) {
        this.name = str;
        this.value = str2;
        this.enabled = z;
        this.level = i;
    }

    final String getValue() {
        return this.value;
    }

    final int getLevel() {
        return this.level;
    }

    final String getName() {
        return this.name;
    }
}
