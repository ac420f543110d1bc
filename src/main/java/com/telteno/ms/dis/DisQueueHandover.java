/*
 * Builds a two-entry map of DisSettings keys. The given item becomes SENDING_DATA and PENDING_DATA
 * gets a new empty DisSettingItem, so both queues can be written in one step.
 */
package com.telteno.ms.dis;

import java.util.HashMap;

// Moves the collected data to the sending queue and empties the pending one
class DisQueueHandover extends HashMap<DisSettings.Key, Object> {
   private DisService service;
   private DisSettingItem item;

   DisQueueHandover(DisService service, DisSettingItem item) {
      super();
      this.service = service;
      this.item = item;
      this.put(DisSettings.Key.SENDING_DATA, this.item);
      this.put(DisSettings.Key.PENDING_DATA, new DisSettingItem());
   }
}
