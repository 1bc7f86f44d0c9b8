/*
 * Recomputes the high score's check value, commits both to the default preferences synchronously,
 * then records that score as registered.
 */
package com.rensario.android.monkeybanana;

import android.preference.PreferenceManager;

// ハイスコアを検査値と共に保存する
class ScoreSaveTask implements Runnable {

	private final GameSurfaceView view;

	ScoreSaveTask(GameSurfaceView view) {
		this.view = view;
	}

	public void run() {
		// The score is read once, so the saved score, its check and registeredScore all use the
		// same value.
		int high = MonkeyBanana.highScore;
		MonkeyBanana.highScoreCheck = MonkeyBanana.checksum(high);
		PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit()
				.putInt("highScore", high)
				.putInt("highScoreCheck", MonkeyBanana.highScoreCheck)
				.commit();
		MonkeyBanana.registeredScore = high;
	}
}
