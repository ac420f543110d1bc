package app.core;

/** Supplies a {@link ProvidedValue}. */
public interface Provider { ProvidedValue get(); }
