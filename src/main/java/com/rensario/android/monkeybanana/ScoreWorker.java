/*
 * A background thread that POSTs the player name, encoded score and check value as URL-encoded
 * form data to the URL held in the ranking_server preference. The reply body becomes
 * Score.message, and resultCode is set to 0 only on HTTP 200. An IOException replaces the message
 * with the server_error string, and done is posted to Score's UI thread in every case.
 */
package com.rensario.android.monkeybanana;

import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

// 名前と暗号化したスコアをランキングサーバーへ送り、その答えを Score に渡す
// (終われば失敗しても done を Score の UI スレッドで実行する)
class ScoreWorker extends Thread {

	private final Score score;
	private final Runnable done;

	ScoreWorker(Score score, Runnable done) {
		this.score = score;
		this.done = done;
	}

	public void run() {
		// サーバーのアドレスは設定 "ranking_server" (既定はこの端末)
		String server = PreferenceManager.getDefaultSharedPreferences(score)
				.getString("ranking_server", score.getString(R.string.ranking_server));
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
			// Ten seconds each for connecting and reading, so an unreachable server ends in an
			// IOException instead of hanging the thread.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			String form = "name=" + URLEncoder.encode(MonkeyBanana.playerName, "UTF-8")
					+ "&score=" + URLEncoder.encode(MonkeyBanana.encodedScore, "UTF-8")
					+ "&check=" + URLEncoder.encode(MonkeyBanana.encodedChecksum, "UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();

			boolean accepted = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			InputStream in = accepted ? connection.getInputStream() : connection.getErrorStream();
			// The \A delimiter makes next() return the whole body in one piece; a non-200 reply is
			// read from the error stream instead.
			score.message = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			if (accepted) {
				score.resultCode = 0;
			}
		} catch (IOException e) {
			score.message = score.getString(R.string.server_error);
		} finally {
			// Runs in finally, so Score is told the request ended even when an exception other
			// than IOException escapes.
			score.runOnUiThread(done);
		}
	}
}
