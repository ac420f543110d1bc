/*
 * A Callable run for its effect. It builds {"consent": {"product_improvement": flag}} and passes
 * it to the owner's mergeSettings, and it always returns null.
 */
package app.core;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Records the product-improvement consent in the settings of every queued and future event; an
 * event without consent is dropped by the queue unless it is force-sent.
 */
final class ConsentTask implements Callable<Object> {
    private final UpstreamImplementation owner;
    private final boolean consent;

    ConsentTask(UpstreamImplementation owner, boolean consent) {
        this.owner = owner;
        this.consent = consent;
    }

    @Override
    public Object call() throws Exception {
        JSONObject consentJson = new JSONObject();
        consentJson.put("product_improvement", this.consent);
        JSONObject settings = new JSONObject();
        settings.put("consent", consentJson);
        // The object holds only the consent key. A JSONException from put propagates out of call
        // to whoever runs the task.
        this.owner.mergeSettings(settings);
        return null;
    }
}
