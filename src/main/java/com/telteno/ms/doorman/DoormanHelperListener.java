/*
 * Callback that receives each parsed services document DoormanHelper passes on.
 */
package com.telteno.ms.doorman;

public interface DoormanHelperListener {
    void onServicesLoaded(DoormanServicesJSON servicesJSON);
}
