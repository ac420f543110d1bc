/*
 * Priority is the ordinal, so reordering constants changes which receiver gets the ordered
 * broadcast first; an appended constant would outrank ANTITHEFT_FINDER.
 */
package app.core;

/**
 * Slots of the in-app push broadcast. One receiver per slot; the ordinal is the receiver's
 * priority, so later slots see an ordered push broadcast first: anti-theft commands, then Cosmos
 * refreshes, then the visible app's push dialog, and last the push notification.
 */
public enum ReceiverSlot {
    PUSH_BACKROUND,
    PUSH_FOREGROUND,
    COSMOS_REFRESH,
    ANTITHEFT_FINDER
}
