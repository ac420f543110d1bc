/*
 * Checked exception that pairs its message with a SkeletonApkBuilder.ErrorCode recorded at
 * construction.
 */
package com.telteno.ufo.util.skeletonapk;

import app.core.SkeletonApkBuilder;

public class SkeletonApkException extends Exception {
    private SkeletonApkBuilder.ErrorCode reason;

    public SkeletonApkException(SkeletonApkBuilder.ErrorCode type, String message) {
        super(message);
        this.reason = type;
    }
}
