/*
 * Holds no state itself and cannot be instantiated; it only groups the FileInfo value, whose
 * fields are fixed at construction and read directly.
 */
package app.core;

/**
 * What the update server reported about a software update, as passed to the progress listeners.
 */
public final class UpdateInfo {

    private UpdateInfo() {
    }

    /**
     * The update file offered by the server: its version, its size in bytes and whether it must be
     * installed.
     */
    public static final class FileInfo {
        public final String version;
        /**
         * An int, so sizes above Integer.MAX_VALUE bytes cannot be represented.
         */
        public final int size;
        public final boolean forced;

        public FileInfo(String version, int size, boolean forced) {
            this.version = version;
            this.size = size;
            this.forced = forced;
        }
    }
}
