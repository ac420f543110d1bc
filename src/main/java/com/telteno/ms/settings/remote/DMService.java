/*
 * Bound service that exposes the IDMService binder. Each applyXmlContent call from a caller that
 * passes the CallerVerifier check is packed into an Intent addressed to RemoteSettingsService,
 * with the XML and request id as extras, and handed to RemoteSettingsService.prepare. Calls that
 * fail the check are dropped without any reply.
 */
package com.telteno.ms.settings.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.CallerVerifier;

public class DMService extends Service {

    private final IDMService.Stub binder = new IDMService.Stub() {

        @Override
        public void applyXmlContent(String content, int requestId) {

            if (CallerVerifier.getInstance().isCallerAllowed()) {

                Intent intent = new Intent(DMService.this, RemoteSettingsService.class);
                intent.putExtra("rss.extra.xml_content", content);
                intent.putExtra("rss.extra.request_id", requestId);

                RemoteSettingsService.prepare(DMService.this, intent);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        // The same binder instance is returned for every bind.
        return binder;
    }
}
