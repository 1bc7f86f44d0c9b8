/*
 * Robolectric tests that drive MonkeyBanana through the SurfaceHost shadow. Each test starts the
 * activity and waits for the start screen. It then feeds taps, D-pad keys or sensor events, and
 * checks GameSurfaceView's static fields by reflection along with the texts of the last drawn
 * frame. Static state outlives each test, so launch resets the accelerometer and leave ends the
 * loop thread.
 */
package com.rensario.android.monkeybanana;

import static com.rensario.android.monkeybanana.SurfaceHost.await;
import static com.rensario.android.monkeybanana.SurfaceHost.game;
import static com.rensario.android.monkeybanana.SurfaceHost.setGame;
import static com.rensario.android.monkeybanana.SurfaceHost.start;
import static com.rensario.android.monkeybanana.SurfaceHost.tap;
import static com.rensario.android.monkeybanana.SurfaceHost.texts;
import static com.rensario.android.monkeybanana.SurfaceHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceHost.class)
public class GameTest {

    private ActivityController<MonkeyBanana> controller;
    private GameSurfaceView view;

    @Before
    public void launch() {
        // The array is static, so a tilt sent in an earlier test would otherwise keep moving the
        // paddle.
        MonkeyBanana.accelerometer = new float[3];
        controller = Robolectric.buildActivity(MonkeyBanana.class);
    }

    @After
    public void leave() {
        // Destroying the surface stops the loop thread so that it does not keep running into the
        // next test; tests that never started a view leave view null.
        if (view != null) view.surfaceDestroyed(view.getHolder());
    }

    @Test
    public void startShowsTheStartScreenEvenAfterTheLastStage() {
        // A stage of 16 left in static state must still lead to the start screen, which shows the
        // default high score of 0 and five monkeys.
        setGame("stage", 16);
        view = start(controller);
        assertTrue(texts.contains("HiScore: 0"));
        assertTrue(texts.contains("MONKEY: 5"));
    }

    @Test
    public void touchLaunchesBreaksBricksAndMovesThePaddle() {
        view = start(controller);
        // A tap at x=10 only launches the ball, so the paddle stays at its starting x of 135;
        // holding a press at x=10 afterwards moves the paddle left, below 100.
        tap(view, 10);
        await(() -> game("ballMoving") == 1 && game("score") > 0);
        assertEquals(135, game("paddleX"));
        touch(view, MotionEvent.ACTION_DOWN, 10);
        await(() -> game("paddleX") < 100);
    }

    @Test
    public void dpadKeysReachTheGameThroughTheActivity() {
        view = start(controller);
        assertTrue(view.isFocused());
        // The key goes to the activity and reaches the view only because it holds focus. One right
        // press moves the paddle from 135 to 141, and centre launches the ball.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        await(() -> game("paddleX") == 141);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        await(() -> game("ballMoving") == 1);
    }

    @Test
    public void tiltMovesThePaddleAndLaunches() {
        view = start(controller);
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before the pause and resume because onResume looks up the default
        // accelerometer only at that point.
        shadowOf(sensors).addSensor(accelerometer);
        controller.pause().resume();
        // An x reading of 5 moves the paddle left of 135 without launching; a y reading of -5 then
        // launches the ball.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setTimestamp(1).setValues(new float[] {5, 0, 0}).build());
        await(() -> game("paddleX") < 135);
        assertEquals(0, game("ballMoving"));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setTimestamp(2).setValues(new float[] {0, -5, 0}).build());
        await(() -> game("ballMoving") == 1);
    }

    @Test
    public void soundsPlayWhileSoundIsOn() {
        view = start(controller);
        tap(view, 160);
        // A tap at x=160 launches the ball, and its bounce sound is played; hit and miss are then
        // played directly.
        await(() -> shadowOf(MonkeyBanana.soundPool).wasResourcePlayed(R.raw.bounce));
        MonkeyBanana.playSound(0);
        MonkeyBanana.playSound(1);
        assertTrue(shadowOf(MonkeyBanana.soundPool).wasResourcePlayed(R.raw.hit));
        assertTrue(shadowOf(MonkeyBanana.soundPool).wasResourcePlayed(R.raw.miss));
    }

    @Test
    public void gameOverKeepsTheHighScoreAndAFailedCheckResetsIt() {
        view = start(controller);
        // Forcing the score and the game-over flag. registeredScore reaching 1234 shows that the
        // save has run.
        setGame("score", 1234);
        setGame("gameOver", 1);
        await(() -> MonkeyBanana.registeredScore == 1234);
        await(() -> texts.contains("-- GAME OVER --"));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(controller.get());
        assertEquals(1234, pref.getInt("highScore", 0));
        view.surfaceDestroyed(view.getHolder());
        controller.pause().stop().destroy();

        // A new activity reads the saved preferences in onCreate, so the saved high score is
        // shown.
        view = start();
        assertTrue(texts.contains("HiScore: 1234"));
        view.surfaceDestroyed(view.getHolder());

        // The high score is changed without its check value, so the next start shows 0.
        pref.edit().putInt("highScore", 9999).commit();
        view = start();
        assertTrue(texts.contains("HiScore: 0"));
    }

    @Test
    public void theSameGameGoesOnAfterLeaving() {
        view = start(controller);
        tap(view, 160);
        await(() -> game("ballMoving") == 1);
        // Ending the surface sets stopped. The same view is then shown again after restart, and
        // the game must go on with the ball still moving instead of starting over at level 1.
        view.surfaceDestroyed(view.getHolder());
        assertTrue(MonkeyBanana.stopped);
        controller.pause().stop();

        controller.restart().resume();
        SurfaceHost.show(view);
        // show() clears texts, so the check that texts is not empty waits until a new frame has
        // actually been drawn.
        await(() -> !texts.isEmpty() && !texts.contains("LEVEL: 1"));
        assertEquals(1, game("ballMoving"));
    }
}
