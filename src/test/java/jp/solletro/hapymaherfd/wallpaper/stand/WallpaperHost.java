package jp.solletro.hapymaherfd.wallpaper.stand;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;
import com.android.internal.view.BaseIWindow;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: hosts Wallpaper as the live-wallpaper picker does (bind, attach, show) under
 * Robolectric and reads back the resources that each frame drew.
 */
class WallpaperHost {
    /** SDK 35 lacks a class that Robolectric's WallpaperManager shadow names; this one stands in. */
    @Implements(WallpaperManager.class)
    public static class EmptyWallpaperManagerShadow {
    }

    static final Pattern DRAWN = Pattern.compile("drawable/(\\w+)");

    IWallpaperEngine wrapper;
    Wallpaper.MyEngine engine;
    BaseIWindow window;

    /** Binds and attaches the service at 1080x1920, turns the display on and shows it. */
    WallpaperHost start() throws Exception {
        Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
        IWallpaperConnection connection = new IWallpaperConnection.Stub() {
            @Override public void attachEngine(IWallpaperEngine engine, int displayId) { wrapper = engine; }
            @Override public void engineShown(IWallpaperEngine engine) { }
            @Override public ParcelFileDescriptor setWallpaper(String name) { return null; }
            @Override public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) { }
            @Override public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) { }
        };
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
                .attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 1080, 1920,
                        new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        idle();
        engine = ReflectionHelpers.getField(wrapper, "mEngine");
        window = ReflectionHelpers.getField(engine, "mWindow");

        // Robolectric leaves the committed display state unknown, which the engine reads as off.
        Display display = service.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        DisplayInfo info = new DisplayInfo();
        display.getDisplayInfo(info);
        info.committedState = Display.STATE_ON;
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));
        show(true);
        return this;
    }

    void show(boolean visible) throws Exception {
        wrapper.setVisibility(visible);
        idle();
    }

    /** Runs the main looper through n of the engine's 33 ms ticks. */
    void tick(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33L * n));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int action, float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        wrapper.dispatchPointer(event);
        idle();
    }

    /** A short tap at the screen's centre. */
    void tap() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 540, 1000);
        touch(MotionEvent.ACTION_UP, 540, 1000);
    }

    /** A page scroll as the launcher reports it. */
    void scroll(float xOffset, float xStep, float yStep) {
        window.dispatchWallpaperOffsets(xOffset, 0.0f, xStep, yStep, 1.0f, false);
        idle();
    }

    static void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /** The drawable names drawn since the last call, in drawing order. */
    List<String> drawn() {
        Canvas canvas = ReflectionHelpers.getField(Shadow.extract(engine.getSurfaceHolder().getSurface()), "canvas");
        List<String> names = new ArrayList<>();
        if (canvas == null) return names;
        Matcher m = DRAWN.matcher(shadowOf(canvas).getDescription());
        while (m.find()) names.add(m.group(1));
        shadowOf(canvas).resetCanvasHistory();
        return names;
    }

    /** The names drawn by the next tick. */
    List<String> frame() {
        drawn();
        tick(1);
        return drawn();
    }
}
