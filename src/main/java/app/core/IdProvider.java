/*
 * Supplies a string tag through its single method, getTag.
 */
package app.core;

public interface IdProvider {

    String getTag();

}
