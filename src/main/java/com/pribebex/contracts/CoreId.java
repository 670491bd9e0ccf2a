package com.pribebex.contracts;

/**
 * Идентификаторы core-модулей приложения.
 */
public enum CoreId {
    /**
     * CoreRegistry keys an EnumMap by these, so each constant holds at most one entry.
     */
    MAP,
    MSG,
    ADMIN
}
