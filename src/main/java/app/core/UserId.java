/*
 * Mutable holder for one user id string; the no-argument form leaves it null.
 */
package app.core;

public final class UserId {
    public String userId = null;

    public UserId() {
    }
    public UserId(UserId other) {
        this.userId = other.userId;
    }
    public UserId(String userId) {
        this.userId = userId;
    }
}
