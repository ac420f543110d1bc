/*
 * Gives a store key its fixed integer id through getValue.
 */
package app.core;

/**
 * Key of a SecureStore entry; the value is the fixed id under which the entry is stored.
 */
public interface HasId
{
    int getValue();
}
