package com.pribebex.contracts;

/** Метаданные одного core-модуля. */
public interface CoreEntry {
    CoreId id();

    /**
     * CoreRegistry.has reports an entry only while this returns true.
     */
    boolean isAvailable();
}
