/*
 * Holder of eight counters, each starting at zero, for preview and final responses by kind.
 */
package app.core;

public final class Counters {
    public long finalHasActionWithResult;
    public long finalHasActionNoResult;
    public long finalResponseNotJson;
    public long previewResponseEmpty;
    public long finalResponseEmpty;
    public long previewNoActionOrResult;
    public long finalNoResult;
    public long previewResponseNotJson;

    public Counters() {
    }
}
