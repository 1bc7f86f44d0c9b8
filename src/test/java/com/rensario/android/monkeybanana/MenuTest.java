/*
 * Robolectric tests of the options menu. Item 0 opens Help, whose layout holds the app name and
 * the numbered how-to lines, and a touch closes it. Item 1 opens Setting, where the sound checkbox
 * is changed while the game is paused. The tests then check that sound stays silent in the running
 * game and that the choice is read back from preferences when a new activity starts.
 */
package com.rensario.android.monkeybanana;

import static com.rensario.android.monkeybanana.SurfaceHost.await;
import static com.rensario.android.monkeybanana.SurfaceHost.game;
import static com.rensario.android.monkeybanana.SurfaceHost.start;
import static com.rensario.android.monkeybanana.SurfaceHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceHost.class)
public class MenuTest {

    @Test
    public void helpShowsHowToPlayAndATouchCloses() {
        // setup() runs create, start and resume, so the menu is ready to click.
        MonkeyBanana game = Robolectric.buildActivity(MonkeyBanana.class).setup().get();
        assertTrue(shadowOf(game).clickMenuItem(0));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Help.class.getName(), intent.getComponent().getClassName());

        Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
        // The first child of the content root is the layout; its child 0 holds the title and child
        // 2 holds the how-to text.
        ViewGroup layout = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) layout.getChildAt(0)).getText().toString().startsWith(help.getString(R.string.app_name)));
        String howTo = ((TextView) layout.getChildAt(2)).getText().toString();
        assertTrue(howTo.contains(help.getString(R.string.HowTo1)) && howTo.contains("4. " + help.getString(R.string.HowTo5)));
        // A single ACTION_DOWN at (10, 10) is enough to make Help finish.
        help.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(help.isFinishing());
    }

    /** Opens Setting from the game's menu, sets the sound box and comes back. */
    private void setSound(ActivityController<MonkeyBanana> game, boolean on) {
        shadowOf(game.get()).clickMenuItem(1);
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        // The game is paused while Setting is in front and resumed after the checkbox changes, as
        // with real navigation.
        game.pause();
        ActivityController<Setting> setting = Robolectric.buildActivity(Setting.class, intent).setup();
        ((CheckBoxPreference) setting.get().findPreference("toggle_preference")).setChecked(on);
        game.resume();
        // Setting is torn down only after the game has resumed.
        setting.pause().stop().destroy();
    }

    @Test
    public void settingTurnsTheSoundOffAndOnAndIsRemembered() {
        ActivityController<MonkeyBanana> game = Robolectric.buildActivity(MonkeyBanana.class);
        GameSurfaceView view = start(game);
        setSound(game, false);
        tap(view, 160);
        await(() -> game("ballMoving") == 1);
        // With sound off, launching the ball must not play the bounce sound.
        assertFalse(shadowOf(MonkeyBanana.soundPool).wasResourcePlayed(R.raw.bounce));
        view.surfaceDestroyed(view.getHolder());
        game.pause().stop().destroy();

        // soundOn is reset to 1 first, so the 0 asserted after start can only come from the
        // preference saved earlier.
        MonkeyBanana.soundOn = 1;
        game = Robolectric.buildActivity(MonkeyBanana.class);
        view = start(game);
        assertEquals(0, MonkeyBanana.soundOn);
        setSound(game, true);
        tap(view, 160);
        await(() -> shadowOf(MonkeyBanana.soundPool).wasResourcePlayed(R.raw.bounce));
        view.surfaceDestroyed(view.getHolder());
    }
}
