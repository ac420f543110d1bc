/*
 * Handles the "action_get_service_information" work item. It reads a doorman URL, credentials, a
 * user agent and parallel arrays of service names and versions from the intent extras, and
 * validates them. It then builds a name-to-version map and runs a ServiceInformationRequest with
 * the shared service registry and connection factory. The resulting JSON content, or null, goes as
 * a string to the listeners of the DoormanClient instance. Invalid input ends the work item with
 * no listener call.
 */
package com.telteno.doorman;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;

import java.util.HashMap;

import app.core.CcrFacade;
import app.core.DoormanClient;
import app.core.SecureConnectionFactory;
import app.core.ServiceInformationRequest;

import org.json.JSONObject;

public final class DoormanService extends JobIntentService {
    public static final Companion companion = new Companion((byte) 0);

    @Override
    public final void onHandleWork(Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        if (action != null) {
            // Dispatches on the action's hash code and confirms with equals, since different
            // strings can share a hash.
            switch (action.hashCode()) {
                // Case 0 matches the empty action, whose hash code is 0; it does nothing.
                case 0:
                    if (action.equals("")) {

                        break;
                    }
                    break;
                case 94374192:
                    if (action.equals("action_get_service_information")) {
                        // extras is dereferenced directly, so this action requires the intent to
                        // carry extras.
                        String doormanUrl = extras.getString("key_doorman_url");
                        String simpleUsername = extras.getString("key_simple_username");
                        String simplePassword = extras.getString("key_simple_password");
                        String userAgent = extras.getString("key_user_agent");
                        String[] serviceNames = extras.getStringArray("key_service_names");
                        int[] serviceVersions = extras.getIntArray("key_service_versions");

                        // True only when all four strings are non-empty.
                        boolean paramsValid = !(doormanUrl == null || doormanUrl.length() == 0)
                                && !(simpleUsername == null || simpleUsername.length() == 0)
                                && !(simplePassword == null || simplePassword.length() == 0)
                                && !(userAgent == null || userAgent.length() == 0);
                        // A missing or empty array, or arrays of different lengths, invalidate the
                        // request; two names with three versions fail the length check.
                        if ((serviceNames == null || serviceNames.length == 0) ||
                                (serviceVersions == null || serviceVersions.length == 0)) {
                            paramsValid = false;
                        }else if (!(serviceNames.length == serviceVersions.length)) {
                            paramsValid = false;
                        }
                        if (paramsValid) {
                            final HashMap<String, Integer> services = new HashMap<>();
                            int i = 0;

                            // A duplicate name keeps the version from its later index, since put
                            // replaces the earlier value: names {a, a} with versions {1, 2} give
                            // a=2.
                            for (int count = serviceNames.length; i < count; ++i) {
                                String serviceName = serviceNames[i];
                                services.put(serviceName, serviceVersions[i]);
                            }

                            final CcrFacade ccrFacade = DoormanClient.serviceRegistry;
                            final SecureConnectionFactory connectionFactory = SecureConnectionFactory.getInstance();
                            ServiceInformationRequest task = new ServiceInformationRequest(doormanUrl, ccrFacade, connectionFactory, userAgent, simpleUsername, simplePassword);
                            // The request's content field supplies the result; a null content
                            // reaches the listeners as null.
                            JSONObject contentEntries = task.execute(services).content;
                            DoormanClient doormanClient = DoormanClient.instance;

                            doormanClient.notifyListeners(contentEntries != null ? contentEntries.toString() : null);
                        }
                    }
                    break;
                default:
            }
        }

    }

    /**
     * Holds no state; the byte argument only selects the public constructor, which delegates to
     * the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
