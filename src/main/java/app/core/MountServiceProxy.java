/*
 * Turns the mount service's raw binder into the object that IMountService$Stub.asInterface
 * returns. It keeps that object as a plain Object, so its methods can only be called by
 * reflection.
 */
package app.core;

import android.os.IBinder;

/**
 * The mount service of releases before API 24, reached through its hidden binder interface
 * (android.os.storage.IMountService), which StorageVolumeEntry calls by reflection.
 */
public final class MountServiceProxy {

    public final Object service;

    /**
     * Throws when the hidden class or its asInterface method can't be found or invoked.
     */
    public MountServiceProxy(IBinder binder) throws ReflectiveOperationException {
        service = Class.forName("android.os.storage.IMountService$Stub").getMethod("asInterface", IBinder.class).invoke(null, binder);
    }
}
