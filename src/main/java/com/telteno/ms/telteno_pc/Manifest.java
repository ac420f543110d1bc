/*
 * Holds an empty permission namespace that declares no permissions.
 */
package com.telteno.ms.telteno_pc;

public final class Manifest {

  public static final class permission {
  }
}
