package com.telteno.ms.reputation.orsp;

import android.os.RemoteException;

/**
 * Interface to hide the actual connection to the callee.
 */
public interface IOrspAdapter {

    /**
     * Releases handle to reputation service.
     *
     * @param handle Handle to release.
     */
    void releaseHandle(long handle) throws RemoteException;

    /**
     * Queries handle to reputation service.
     *
     * @param token Caller's token.
     * @return Handle to reputation service.
     */
    long lookupHandle(String token) throws RemoteException;

    /**
     * Queries reputation service for URL.
     *
     * @param handle   Handle to reputation service.
     * @param url      URL to be queried.
     * @param callback Called when result is ready.
     * @return Result of the request.
     */
    int queryNrs(long handle, String url, OrspCallback callback) throws RemoteException;
}
