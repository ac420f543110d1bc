/*
 * Push receiver for Cosmos messages, told apart by the pns_message_type_id entry. It accepts two
 * types: a settings refresh makes sure the CosmosManager singleton exists and queues a non-forced
 * fetch, while a node-deleted message is accepted without further work.
 */
package com.telteno.ms.cosmos;

import android.os.Bundle;

import app.core.FeatureReceiver;
import com.telteno.ms.tracking.TrackingHelper;

public class CosmosMessageProcessor extends FeatureReceiver {

    @Override
    public final boolean accepts(Bundle pMessage) {
        return pMessage.containsKey("pns_message_type_id") && (pMessage.get("pns_message_type_id").equals("cosmos.settings.refresh")
                || pMessage.get("pns_message_type_id").equals("cosmos.node.deleted"));
    }

    @Override
    public final boolean process(Bundle pMessage) {
        if (pMessage.containsKey("pns_message_type_id") && pMessage.get("pns_message_type_id").equals("cosmos.settings.refresh")) {
            // Creating the singleton first subscribes its listeners even if nothing else has built
            // it yet.
            CosmosManager.getInstance();
            CosmosManager.retrieveSettings(false);
            TrackingHelper.getInstance().track(51);
            return true;
        }
        else if (pMessage.containsKey("pns_message_type_id") && pMessage.get("pns_message_type_id").equals("cosmos.node.deleted")) {
            // Returns true so the message counts as handled although nothing is done.
            return true;
        }
        return false;
    }
}
