/*
 * Builds a two-entry map of DisSettings keys that sets both PENDING_DATA and SENDING_DATA to new
 * empty DisSettingItem objects. The given DisManager is only stored.
 */
package com.telteno.ms.dis;

import java.util.HashMap;

// Resets both the pending and the sending queue
class DisQueueReset extends HashMap<DisSettings.Key,Object> {
   private DisManager manager;

   DisQueueReset(DisManager mgr) {
      super();
      manager = mgr;
      // Empty items, not null, so later reads see empty lists.
      this.put(DisSettings.Key.PENDING_DATA, new DisSettingItem());
      this.put(DisSettings.Key.SENDING_DATA, new DisSettingItem());
   }
}
