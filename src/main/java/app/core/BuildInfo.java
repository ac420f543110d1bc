/*
 * Immutable holder of device model, brand and OS version strings; the no-argument constructor and
 * the shared EMPTY instance leave all three null.
 */
package app.core;

public final class BuildInfo {

    public static final BuildInfo EMPTY = new BuildInfo();

    public final String deviceModel;
    public final String deviceBrand;
    public final String osVersion;

    public BuildInfo() {
        this(null, null, null);
    }

    public BuildInfo(String deviceModel, String deviceBrand, String osVersion) {
        this.deviceModel = deviceModel;
        this.deviceBrand = deviceBrand;
        this.osVersion = osVersion;
    }

}
