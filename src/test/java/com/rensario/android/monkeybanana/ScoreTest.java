/*
 * Robolectric tests of the Score screen against a local RankingServer. Score is opened from menu
 * item 2, the name is edited with its buttons and fields, and SCORE is pressed. The test then
 * waits for Score to finish and passes its result back to the game, which shows the result as a
 * toast. A successful registration returns RESULT_OK with the rank, and a stopped server gives
 * RESULT_CANCELED with the server_error text.
 */
package com.rensario.android.monkeybanana;

import static com.rensario.android.monkeybanana.SurfaceHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.RankingServer;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest {

    private final RankingServer server;
    private MonkeyBanana game;

    public ScoreTest() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back.
        server = new RankingServer(0);
    }

    @Before
    public void openScore() {
        // playerName is static, so a name from an earlier test would otherwise carry over.
        MonkeyBanana.playerName = "";
        game = Robolectric.buildActivity(MonkeyBanana.class).setup().get();
        // Set after setup because onCreate loads highScore from preferences and would overwrite
        // it.
        MonkeyBanana.highScore = 4321;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens Score from the game's menu. */
    private Score score(String server) {
        // ScoreWorker reads this preference to find where to POST.
        PreferenceManager.getDefaultSharedPreferences(game).edit().putString("ranking_server", server).commit();
        shadowOf(game).clickMenuItem(2);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Score.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(Score.class, started.intent).setup().get();
    }

    /** Presses SCORE, which returns at once with the dialog up, and hands the result back to the game, which shows it. */
    private Intent send(Score score) {
        // The click returns at once while ScoreWorker runs, so the dialog is still up and Score
        // has not finished yet.
        score.findViewById(106).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(score.isFinishing());
        await(score::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent result = shadowOf(score).getResultIntent();
        // Delivers the result to the game's onActivityResult as if it came back from the Score
        // intent.
        shadowOf(game).receiveResult(new Intent(game, Score.class), shadowOf(score).getResultCode(), result);
        assertEquals(result.getCharSequenceExtra("REQUEST_SCORE_TEXT"), ShadowToast.getTextOfLatestToast());
        return result;
    }

    @Test
    public void theEditedNameAndScoreAreRegisteredAndTheRankShown() {
        Score score = score("http://localhost:" + server.port() + "/score");
        score.findViewById(1).performClick();   // + on the first character: '_' to '!'
        score.findViewById(18).performClick();  // - on the second: '_' to '+'
        EditText third = score.findViewById(11);
        // "#" is not in CharacterFilter.CHARACTERS, and the field rejects it, leaving the field
        // empty.
        third.setText("#");
        assertEquals("", third.getText().toString());
        third.setText("M");

        Intent result = send(score);
        assertEquals(Activity.RESULT_OK, shadowOf(score).getResultCode());
        // Positions that were not edited keep "_", so the name is always 8 characters.
        assertEquals("!+M_____", MonkeyBanana.playerName);
        assertTrue(result.getCharSequenceExtra("REQUEST_SCORE_TEXT").toString().contains("rank 1 of 1"));
        // The server stored the decoded 4321, which shows that the encoded score and its check
        // value matched.
        assertEquals(Integer.valueOf(4321), server.scoreOf("!+M_____"));
    }

    @Test
    public void withNoServerScoreIsCanceledWithAMessage() {
        int port = server.port();
        // The server is stopped before Score opens, so the connection fails with an IOException
        // and the message becomes server_error.
        server.stop();
        Score score = score("http://localhost:" + port + "/score");
        Intent result = send(score);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(score).getResultCode());
        assertEquals(score.getString(R.string.server_error), result.getCharSequenceExtra("REQUEST_SCORE_TEXT"));
    }
}
