/*
 * Stand-in for MapLibre's MapView: a plain view that hands out its MapLibreMap, turns a tap into
 * a map click and lets the map draw its symbols. No tiles, no native renderer.
 */
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final MapLibreMap map;

    public MapView(Context context) {
        super(context);
        map = new MapLibreMap(this);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(222, 228, 216));
    }

    public void getMapAsync(OnMapReadyCallback callback) { post(() -> callback.onMapReady(map)); }

    public void onStart() { }

    public void onStop() { }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) map.click(new PointF(event.getX(), event.getY()));
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }
}
