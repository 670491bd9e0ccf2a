/*
 * Exposes a PribebexMapPanel through the MapCore contract. One panel is built per adapter for the
 * given Activity, and every MapCore call goes to that same instance, so any required call order is
 * the panel's.
 */
package com.pribebex;

import android.app.Activity;
import android.view.View;

import com.pribebex.contracts.MapCore;

import java.util.function.Consumer;

/**
 * Адаптер PribebexMapPanel к контракту MapCore: только делегирует вызовы панели.
 */
public final class PribebexMapCoreAdapter implements MapCore {
    /**
     * This is the adapter's only state, and it is created once and never replaced.
     */
    private final PribebexMapPanel panel;

    public PribebexMapCoreAdapter(Activity activity) {
        this.panel = new PribebexMapPanel(activity);
    }

    @Override public View getView() { return panel.getView(); }
    @Override public void start() { panel.start(); }
    @Override public void stop() { panel.stop(); }
    @Override public void goHome() { panel.goHome(); }
    @Override public void openRadiusMonitor() { panel.openRadiusMonitor(); }
    @Override public void updateOrientation() { panel.updateOrientation(); }
    @Override public void setMarkerMenuModeListener(Consumer<Boolean> listener) { panel.setMarkerMenuModeListener(listener); }
}
