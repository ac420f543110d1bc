/*
 * Combines cancel and success callbacks with one parameterless execute hook.
 */
package app.core;

public interface CompletionListener extends OnCanceledListener, ResultListener {
    void execute();
}
