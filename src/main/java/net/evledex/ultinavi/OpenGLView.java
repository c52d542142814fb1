package net.evledex.ultinavi;

import android.app.Application;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Calendar;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.evledex.lda.LDAsourcesCollection;
import net.evledex.ultinavi.datamodels.DrawLabel;
import net.evledex.ultinavi.datamodels.DrawLabelInfo;
import net.evledex.ultinavi.datamodels.DrawLabelsCollection;
import net.evledex.ultinavi.datamodels.MapConfig;
import net.evledex.ultinavi.datamodels.MapConfigsCollection;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapLabelsCollection;
import net.evledex.ultinavi.datamodels.MapSettings;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.MapPerformanceResult;

/**
 * The map view of MainActivity. Its renderer drives the native map (util/JNIBridge) once per frame,
 * copies the camera into the static fields the app reads, and then calls MainActivity back on the
 * UI thread. One finger pans, a long press drops pins, a double tap zooms in; two fingers zoom and
 * rotate, or tilt when they move up or down together. Map coordinates are x = longitude, y =
 * latitude. Where the host gives the view no GL surface (a JVM test host), the view's own handler
 * runs the same frames, so the map state and callbacks work there too.
 */
public class OpenGLView extends GLSurfaceView {

    private static final long FRAME_MS = 40;
    private static final float MAX_TILT = 60.0f;
    private static final float TILT_DEGREES_PER_PIXEL = 0.25f;

    // Camera after the last frame. getCurrentValues fills, in this order: centre longitude and
    // latitude, zoom shown, zoom of the loaded map data, rotation and tilt (0 flat, down to -60)
    // in degrees.
    public static Boolean enableInertialGestures = true;
    public static double mapCenterX, mapCenterY;
    public static int modelCurrentZoom, modelLoadedZoom;
    public static float modelRotation, modelTilt, tiltFraction;
    public static int numOfLabels, numOfIcons;

    public Boolean trackState = true;
    public boolean labelsHaveChanged = false;
    public volatile boolean reloadingWorld = false;
    public boolean inSmoothScrolling = false;
    public int newNumOfLabels = 0;
    public DrawLabelInfo[] labelsInfo;
    public MapPerformanceResult perfResult = new MapPerformanceResult();
    public final MapRenderer renderer = new MapRenderer();

    private final MainActivity activity;
    private final MapIconsCollection pins, wayPoints;
    private final GestureDetector gestures;
    private final float[] values = new float[6];
    private final stMapPoint panCenter = new stMapPoint();
    private volatile boolean glAlive = false, created = false, forceFrame = false, worldDone = false, uiPending = false;
    private volatile MapConfig pendingMap = null;

    // Two-finger gesture: 0 undecided, 1 zoom and rotate, 2 tilt.
    private int twoFingerMode;
    private float startSpan, startAngle, startMidY, lastSpan, lastAngle, lastMidY;

    public OpenGLView(MainActivity activity, Application app, MapLabelsCollection mapLabels, FrameLayout frameLabels, DrawLabel[] labels,
                      DrawLabelsCollection labelsToDelete, MapIcon[] icons, MapIconsCollection pins, MapIconsCollection wayPoints) {
        super(activity);
        this.activity = activity;
        this.pins = pins;
        this.wayPoints = wayPoints;
        labelsInfo = new DrawLabelInfo[labels.length];
        gestures = new GestureDetector(activity, new MapGestures());
        setEGLContextClientVersion(2);
        setRenderer(renderer);
    }

    /**
     * Runs the native renderer's callbacks on the GL thread.
     */
    public class MapRenderer implements GLSurfaceView.Renderer {
        /** 1 day colours, 0 night colours, -1 before the first frame. */
        public int mLastDayMode = -1;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A new GL context (first start, or after a pause lost the old one) needs the map and its colours again.
            created = false;
            mLastDayMode = -1;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (!created) createMap(width, height);
            else JNIBridge.surfaceChange(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            frame();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The host gave the view its surface (in the layout pass, before any posted tick runs), so
        // the GL thread draws the frames.
        glAlive = true;
        super.surfaceCreated(holder);
    }

    // Frames for a host that never gives the view a surface, where the GL thread never runs the
    // renderer.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (glAlive) return;
            if (!created && getWidth() > 0) createMap(getWidth(), getHeight());
            if (created) frame();
            postDelayed(this, FRAME_MS);
        }
    };

    private static String mapFile(MapConfig map) {
        return map == null ? null : new File(map.directory, map.configFileName).getAbsolutePath();
    }

    private void createMap(int width, int height) {
        MapConfig map = sbNaviApplication.mapConfigs.activeConfig;
        stMapPoint center = MapSettings.lastMapPosition();
        // MapSettings reports 9999 until a position was saved: start at the map's default view.
        if (Math.abs(center.x) > 180.0 && map != null) center = map.mapCenter;
        JNIBridge.surfaceCreate(getContext().getAssets(), getResources().getDisplayMetrics().density, width, height,
                getContext().getFilesDir().getAbsolutePath(), getContext().getCacheDir().getAbsolutePath(), mapFile(map),
                center, MapSettings.lastMapZoom());
        JNIBridge.rotateTo(MapSettings.lastMapRotation());
        JNIBridge.tiltBy(MapSettings.lastMapTilt());
        sbNaviApplication.glProgramCompilationResults.empty();
        JNIBridge.getGLProgramsCompilationResults(sbNaviApplication.glProgramCompilationResults);
        created = true;
        forceFrame = true;
    }

    private void frame() {
        MapConfig map = pendingMap;
        if (map != null) {
            pendingMap = null;
            // The map's .map file names its data and routing files, so it stands for all three.
            String file = mapFile(map);
            JNIBridge.switchMap(file, file, file);
            forceFrame = true;
        }
        // Automatic colours are day colours from 7:00 to 20:00; a change redraws the map data.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        UserSettings.MapColorsMode colors = UserSettings.getMapColorsMode();
        int day = (colors == UserSettings.MapColorsMode.Day || colors == UserSettings.MapColorsMode.Auto && hour >= 7 && hour < 20) ? 1 : 0;
        if (day != renderer.mLastDayMode) {
            JNIBridge.setDayMode(day == 1);
            renderer.mLastDayMode = day;
            forceFrame = true;
        }
        boolean force = forceFrame;
        forceFrame = false;
        // drawFrame reports whether new map data (a new world) was loaded for this frame.
        boolean world = JNIBridge.drawFrame(force) || force;
        JNIBridge.getCurrentValues(values);
        mapCenterX = values[0];
        mapCenterY = values[1];
        modelCurrentZoom = (int) values[2];
        modelLoadedZoom = (int) values[3];
        modelRotation = values[4];
        modelTilt = values[5];
        tiltFraction = Math.min(Math.max(-modelTilt / MAX_TILT, 0.0f), 1.0f);

        if (world) {
            activity.BeforeWorldTransfered();
            activity.OnWorldTransfered();
            worldDone = true;
        }
        if (!uiPending) {
            uiPending = true;
            activity.runOnUiThread(uiFrame);
        }
    }

    private final Runnable uiFrame = new Runnable() {
        @Override
        public void run() {
            uiPending = false;
            // Pins are placed on screen from their world position; MapIcon.update draws them there.
            for (MapIcon pin : pins) JNIBridge.computeGlobalProjection(pin.worldPoint, pin.screenPos);
            for (MapIcon pin : wayPoints) JNIBridge.computeGlobalProjection(pin.worldPoint, pin.screenPos);
            if (worldDone) {
                worldDone = false;
                reloadingWorld = false;
                labelsHaveChanged = true;
                activity.OnWorldTransferedInUIThread();
            }
            LDAsourcesCollection lda = LDAsourcesCollection.sharedInstance();
            if (lda.shouldNotifyLayerChanged()) {
                lda.clearShouldNotifyLayerChanged();
                activity.OnLdaSourceChanged(lda.indexOf(lda.activeSource()));
            }
            checkAutoMapSwitch();
            activity.OnFrameRender();
        }
    };

    /**
     * With the auto map switch setting on, moves to the map that holds the map centre when the
     * active one does not (or is the world map): the closest regional map there, else a world map.
     */
    private void checkAutoMapSwitch() {
        MapConfigsCollection maps = sbNaviApplication.mapConfigs;
        MapConfig active = maps.activeConfig;
        if (!Boolean.TRUE.equals(UserSettings.getAutoMapSwitch()) || active == null || reloadingWorld) return;
        stMapPoint center = new stMapPoint(mapCenterX, mapCenterY);
        if (!active.isWorldMap() && active.mapBounds.containsPoint(center)) return;
        MapConfig next = maps.getNonWorldMapAt(center);
        if (next == null) next = maps.getAnyWorldMap();
        if (next == null || next == active) return;
        maps.activeConfig = next;
        activity.OnAutoMapSwitchStarted();
        reloadMap();
    }

    /**
     * Loads the active map of sbNaviApplication.mapConfigs, after the user or the auto switch
     * changed it.
     */
    public void reloadMap() {
        reloadingWorld = true;
        activity.OnWorldStartedLoading();
        pendingMap = sbNaviApplication.mapConfigs.activeConfig;
    }

    /**
     * Redraws the map data at the next frame and re-places labels and pins.
     */
    public void forceMapReload() {
        forceFrame = true;
    }

    public void resetRotation() {
        JNIBridge.rotateTo(0.0f);
    }

    public void stopPanAnimation() {
        JNIBridge.stopPanAnimation();
        inSmoothScrolling = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        removeCallbacks(tick);
        JNIBridge.surfacePaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        removeCallbacks(tick);
        postDelayed(tick, FRAME_MS);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (created && !glAlive) JNIBridge.surfaceChange(w, h);
    }

    private Point2D toMap(MotionEvent e) {
        Point2D map = new Point2D();
        JNIBridge.computeMapPositionFromScreen(new Point2D(e.getX(), e.getY()), map);
        return map;
    }

    private class MapGestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (inSmoothScrolling) stopPanAnimation();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e2.getPointerCount() > 1) return false;
            // A pan by hand ends following the own position.
            if (trackState) activity.setTrackState(false);
            JNIBridge.panBy(distanceX, distanceY, panCenter);
            activity.mapCenterChanged(panCenter);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!Boolean.TRUE.equals(enableInertialGestures) || e2.getPointerCount() > 1) return false;
            // The map glides on for a quarter of a second's worth of the fling.
            Point2D target = new Point2D(getWidth() / 2.0f - velocityX / 4.0f, getHeight() / 2.0f - velocityY / 4.0f);
            Point2D map = new Point2D();
            JNIBridge.computeMapPositionFromScreen(target, map);
            JNIBridge.panToAnimated(map.X, map.Y, modelRotation, 0.5f);
            inSmoothScrolling = true;
            activity.mapCenterChanged(map.X, map.Y);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Point2D map = toMap(e);
            activity.onMapLongPress(map.Y, map.X);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Point2D map = toMap(e);
            activity.mapZoomChanged(JNIBridge.zoomIn());
            activity.onMapDoubleTap(map.Y, map.X);
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getPointerCount() == 2) twoFingers(e);
        gestures.onTouchEvent(e);
        return true;
    }

    private void twoFingers(MotionEvent e) {
        float dx = e.getX(1) - e.getX(0), dy = e.getY(1) - e.getY(0);
        float span = (float) Math.hypot(dx, dy);
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        float midY = (e.getY(0) + e.getY(1)) / 2.0f;
        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            twoFingerMode = 0;
            startSpan = span;
            startAngle = angle;
            startMidY = midY;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float slop = 10.0f * getResources().getDisplayMetrics().density;
            if (twoFingerMode == 0) {
                if (Math.abs(span - startSpan) > slop || Math.abs(turn(angle - startAngle)) > 10.0f) twoFingerMode = 1;
                else if (Math.abs(midY - startMidY) > slop) twoFingerMode = 2;
            }
            if (twoFingerMode == 1) {
                JNIBridge.rotateBy(turn(angle - lastAngle));
                if (lastSpan > 0) activity.mapZoomChanged(JNIBridge.zoomBy((float) (Math.log(span / lastSpan) / Math.log(2.0))));
            } else if (twoFingerMode == 2) {
                // Moving up tilts further; the tilt stays within 0 .. -60 degrees.
                float tilt = (midY - lastMidY) * TILT_DEGREES_PER_PIXEL;
                JNIBridge.tiltBy(Math.min(Math.max(tilt, -MAX_TILT - modelTilt), -modelTilt));
            }
        }
        lastSpan = span;
        lastAngle = angle;
        lastMidY = midY;
    }

    /** An angle change folded into -180 .. 180 degrees. */
    private static float turn(float degrees) {
        while (degrees > 180.0f) degrees -= 360.0f;
        while (degrees < -180.0f) degrees += 360.0f;
        return degrees;
    }
}
