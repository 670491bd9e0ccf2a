/*
 * Declares what a map module exposes: its View, start and stop, orientation and navigation
 * actions, and a marker-menu callback.
 */
package com.pribebex.contracts;

import android.view.View;

import java.util.function.Consumer;

/**
 * Публичный контракт core-map.
 */
public interface MapCore {
    View getView();

    void start();

    void stop();

    void updateOrientation();

    void goHome();

    void openRadiusMonitor();

    void setMarkerMenuModeListener(Consumer<Boolean> listener);
}
