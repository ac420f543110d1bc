/*
 * Builds a one-field JSON object from the UserId and hands it to the owner's putExtra. It always
 * returns null, so the Callable result carries nothing.
 */
package app.core;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Puts the signed-in user's id under "user" of the events; a null id removes the block.
 */
final class UserIdTask implements Callable<Object> {
    private final UpstreamImplementation owner;
    private final UserId userId;

    UserIdTask(UpstreamImplementation owner, UserId userId) {
        this.owner = owner;
        this.userId = userId;
    }

    @Override
    public Object call() throws Exception {
        // Stays null when the id is null, so putExtra receives null rather than an object holding
        // a null user_id.
        JSONObject user = null;
        if (this.userId.userId != null) {
            user = new JSONObject();
            user.put("user_id", this.userId.userId);
        }
        this.owner.putExtra("user", user);
        return null;
    }
}
