// Stand-in for Play services' GoogleMap: records the markers and lines it is given and draws the
// markers as dots and the lines as lines, scaled to fit its view (no tiles, so no camera).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private View view;

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        changed();
        return new Marker(() -> {
            markers.remove(options);
            changed();
        });
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        changed();
    }

    /** The drawing always fits everything it holds, so a camera move changes nothing. */
    public void moveCamera(CameraUpdate update) {
    }

    /**
     * Does nothing in this stub, unlike Play services, which animates the camera to the update.
     */
    public void animateCamera(CameraUpdate update) {
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        changed();
    }

    /**
     * Ignored in this stub; Play services shows its my-location layer when this is enabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    private void changed() {
        if (view != null) view.invalidate();
    }

    /** The view SupportMapFragment shows. */
    View createView(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                render(canvas, getWidth(), getHeight(), getResources().getDisplayMetrics().density);
            }
        };
        view.setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xF0));
        return view;
    }

    /**
     * Unlike Play services, which projects by Mercator under its camera, this stub maps degrees
     * linearly with one scale for both axes, so the larger of the two spans fills the view minus
     * the padding.
     */
    private void render(Canvas canvas, int width, int height, float density) {
        List<LatLng> all = new ArrayList<>();
        for (MarkerOptions m : markers) all.add(m.getPosition());
        for (PolylineOptions p : polylines) all.addAll(p.getPoints());
        if (all.isEmpty()) return;

        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (LatLng p : all) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        float pad = 32 * density;
        double span = Math.max(Math.max(maxLat - minLat, maxLng - minLng), 1e-9);
        double scale = Math.min(width - 2 * pad, height - 2 * pad) / span;
        double midLat = (minLat + maxLat) / 2, midLng = (minLng + maxLng) / 2;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (PolylineOptions line : polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            List<LatLng> pts = line.getPoints();
            for (int i = 1; i < pts.size(); i++) {
                LatLng a = pts.get(i - 1), b = pts.get(i);
                canvas.drawLine(x(a, midLng, scale, width), y(a, midLat, scale, height),
                        x(b, midLng, scale, width), y(b, midLat, scale, height), paint);
            }
        }
        paint.setTextSize(14 * density);
        for (MarkerOptions m : markers) {
            float x = x(m.getPosition(), midLng, scale, width), y = y(m.getPosition(), midLat, scale, height);
            paint.setColor(Color.BLACK);
            canvas.drawCircle(x, y, 9 * density, paint);
            paint.setColor(m.getIcon().getColor());
            canvas.drawCircle(x, y, 7 * density, paint);
            if (m.getTitle() != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(m.getTitle(), x + 12 * density, y + 5 * density, paint);
            }
        }
    }

    private static float x(LatLng p, double midLng, double scale, int width) {
        return (float) (width / 2.0 + (p.longitude - midLng) * scale);
    }

    private static float y(LatLng p, double midLat, double scale, int height) {
        return (float) (height / 2.0 - (p.latitude - midLat) * scale);
    }
}
