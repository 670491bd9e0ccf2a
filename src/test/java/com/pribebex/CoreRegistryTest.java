/*
 * Unit test of CoreRegistry using stub CoreEntry objects. It checks that has() reports only
 * registered entries that say they are available, and that register() rejects a repeated or null
 * id.
 */
package com.pribebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pribebex.contracts.CoreEntry;
import com.pribebex.contracts.CoreId;
import com.pribebex.contracts.CoreRegistry;

import org.junit.Test;

public class CoreRegistryTest {
    /**
     * Builds an entry with a fixed id and availability, so each case needs no real core behind it.
     */
    private static CoreEntry entry(CoreId id, boolean available) {
        return new CoreEntry() {
            @Override public CoreId id() { return id; }
            @Override public boolean isAvailable() { return available; }
        };
    }

    @Test
    public void registersOncePerIdAndReportsOnlyAvailableEntries() {
        CoreRegistry registry = new CoreRegistry();
        CoreEntry map = entry(CoreId.MAP, true);
        registry.register(map);
        registry.register(entry(CoreId.MSG, false));
        assertTrue(registry.has(CoreId.MAP));
        assertFalse(registry.has(CoreId.MSG));
        assertFalse(registry.has(CoreId.ADMIN));
        // A second MAP registration throws IllegalStateException and leaves the first entry in
        // place in entries().
        assertThrows(IllegalStateException.class, () -> registry.register(entry(CoreId.MAP, true)));
        assertSame(map, registry.entries().get(CoreId.MAP));
        assertThrows(IllegalArgumentException.class, () -> registry.register(entry(null, true)));
    }
}
