/*
 * Key type under which reputation requests are grouped; implementors define release.
 */
package app.core;

public abstract interface RequestKey
{
  public abstract void release();
}
