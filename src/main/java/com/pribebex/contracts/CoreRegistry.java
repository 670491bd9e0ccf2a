/*
 * Keeps at most one entry per CoreId and answers whether a module is both registered and reports
 * itself available; a null entry, a null id or a repeated id is rejected instead of replacing the
 * earlier entry.
 */
package com.pribebex.contracts;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** Реестр core-модулей; каждый идентификатор регистрируется не более одного раза. */
public final class CoreRegistry {
    private final Map<CoreId, CoreEntry> entries = new EnumMap<>(CoreId.class);

    public void register(CoreEntry entry) {
        if (entry == null || entry.id() == null) throw new IllegalArgumentException("Invalid core");
        if (entries.containsKey(entry.id())) throw new IllegalStateException("Duplicate core: " + entry.id());
        entries.put(entry.id(), entry);
    }

    public boolean has(CoreId id) {
        CoreEntry entry = entries.get(id);
        return entry != null && entry.isAvailable();
    }

    /**
     * The returned view follows later registrations, but callers cannot change the map through it.
     */
    public Map<CoreId, CoreEntry> entries() {
        return Collections.unmodifiableMap(entries);
    }
}
