package app.core;

/**
 * Slots of the in-app push broadcast. One receiver per slot; the ordinal is the receiver's
 * priority, so later slots see an ordered push broadcast first.
 */
public enum ReceiverSlot {
    PUSH_FOREGROUND,
    PUSH_BACKROUND,
    COSMOS_REFRESH,
    ANTITHEFT_FINDER
}
