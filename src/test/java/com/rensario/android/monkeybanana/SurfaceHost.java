/*
 * Robolectric uses this shadow of SurfaceView in place of the real one wherever a test lists it in
 * @Config. Its holder captures each frame's drawn texts from GameSurfaceView's offscreen canvas.
 * The static helpers start the activity and create the surface, send touches, and poll a condition
 * while idling the main looper. They also read and write GameSurfaceView fields by reflection.
 * texts is replaced as a whole list on each lock, so readers never see a list that is still being
 * filled.
 */
package com.rensario.android.monkeybanana;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part that Robolectric's SurfaceView lacks: a holder whose canvas draws on a 320x480
 * bitmap. Each time the loop thread locks it, the texts of the frame just drawn are kept.
 */
@Implements(SurfaceView.class)
public class SurfaceHost extends ShadowSurfaceView {

    /**
     * Volatile because the loop thread writes it in lockCanvas while the test thread reads it.
     */
    static volatile List<String> texts = new ArrayList<>();

    @RealObject private SurfaceView view;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            // Reads GameSurfaceView's private offscreen bitmap and canvas, whose text history
            // holds every text drawn since the previous lock.
            Bitmap offscreen = (Bitmap) field(view, "offscreen");
            ShadowCanvas canvas = Shadow.extract(field(view, "offscreenCanvas"));
            List<String> frame = new ArrayList<>();
            for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
                frame.add(canvas.getDrawnTextEvent(i).text);
            }
            // The history is reset so that the next list holds only the texts of its own frame.
            canvas.resetCanvasHistory();
            // Clears what the bitmap's shadow has recorded so that it does not pile up from frame
            // to frame.
            shadowOf(offscreen).setDescription("");
            texts = frame;
            // Each lock hands back a new 320x480 canvas; nothing drawn on it is inspected.
            return new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.RGB_565));
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** Starts MonkeyBanana, creates its surface and waits for the start screen. */
    static GameSurfaceView start(ActivityController<MonkeyBanana> controller) {
        MonkeyBanana activity = controller.setup().get();
        // The content root's first child is the GameSurfaceView that onCreate set as the content
        // view.
        GameSurfaceView view = (GameSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        show(view);
        await(() -> texts.contains("LEVEL: 1"));
        // Advances the main looper's clock by five seconds so that delayed tasks posted during
        // start have run; the D-pad test relies on the view having focus after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return view;
    }

    static GameSurfaceView start() {
        return start(Robolectric.buildActivity(MonkeyBanana.class));
    }

    static void show(GameSurfaceView view) {
        // A new empty list, so texts from an earlier surface cannot satisfy the wait for the start
        // screen.
        texts = new ArrayList<>();
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 322, 482);
    }

    static void touch(GameSurfaceView view, int action, int x) {
        // Every touch is at y=400, with down time 0 and no meta state.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 400, 0));
    }

    /** A press that the loop sees, then the lift. */
    static void tap(GameSurfaceView view, int x) {
        touch(view, MotionEvent.ACTION_DOWN, x);
        // Waits until the loop has seen the press before lifting; otherwise the lift could arrive
        // before the loop ever saw the press.
        await(() -> (Integer) field(view, "touching") == 1);
        touch(view, MotionEvent.ACTION_UP, x);
    }

    static void await(BooleanSupplier condition) {
        // Polls for up to ten seconds of wall time, idling the main looper on each pass so that
        // runOnUiThread tasks run; the final assert fails the test if the condition never held.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A static field of the game's state. */
    static int game(String name) {
        // A null target reads a static field, and the cast means the field must hold an int.
        return (Integer) field(null, name);
    }

    static void setGame(String name, int value) {
        try {
            declared(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object view, String name) {
        try {
            return declared(name).get(view);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(String name) {
        try {
            // Only fields declared on GameSurfaceView itself are found; an unknown name becomes an
            // AssertionError.
            Field field = GameSurfaceView.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
