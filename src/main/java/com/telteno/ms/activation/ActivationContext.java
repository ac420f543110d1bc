package com.telteno.ms.activation;

/**
 * Context for the activation process. 
 * Saves data acquired/produced during the activation process.
 */
class ActivationContext {
    String activationKey;
    String licenceFilePath;
    /**
     * Cleared after an expired licence file is deleted, so the next key lookup skips the
     * licence-file source.
     */
    boolean licenceCheckPending = true;
}
