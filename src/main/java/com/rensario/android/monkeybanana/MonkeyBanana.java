/*
 * The activity that hosts the game view and keeps state in static fields, which other classes such
 * as ScoreSaveTask and ScoreWorker read and write directly. onCreate loads the saved high score,
 * its check value and the sound setting, then loads three sounds into one SoundPool. While the
 * activity is resumed, accelerometer readings are copied into a shared array. The options menu
 * starts Help, Setting or Score. Before Score starts, the high score is copied into score, and
 * whatever text Score returns is shown as a toast.
 */
package com.rensario.android.monkeybanana;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

// ランチャー: ゲーム画面と、ゲームが共有する状態
public class MonkeyBanana extends Activity implements SensorEventListener {

	static final int REQUEST_SCORE = 1;

	static String playerName = "";		//登録する名前(8文字)
	static String score = "0";			//登録するスコア
	static String encodedScore;
	static String encodedChecksum;
	static int soundOn = 1;				//1:サウンドあり
	static int highScore = 0;
	/**
	 * Starts at checksum(0) so the default high score of 0 has a matching check value, and
	 * onCreate uses the same default when nothing is saved.
	 */
	static int highScoreCheck = checksum(0);	//ハイスコアの検査値
	static int registeredScore = 0;		//保存済みのハイスコア
	/**
	 * Overwritten in place with the latest x, y and z values on each sensor event, and all zeros
	 * until the first one.
	 */
	static float[] accelerometer = new float[3];
	/**
	 * Volatile so that a write on one thread is seen by another thread without locking.
	 */
	static volatile boolean stopped = false;	//ループスレッドの終了
	static volatile boolean paused = false;		//フレーム更新の停止

	static SoundPool soundPool;
	private static int[] sounds = new int[3];	//0:衝突音 1:ミス音 2:反射音
	private SensorManager sensorManager;

	// スタート時
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys adjust the music stream, which is the same stream the SoundPool plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 保存したハイスコアと設定
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		highScore = pref.getInt("highScore", 0);
		highScoreCheck = pref.getInt("highScoreCheck", checksum(0));
		soundOn = Setting.getBooleanPreference(this, "toggle_preference", true) ? 1 : 0;

		// At most three sounds play at once, one for each sound loaded below.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		// The index in sounds is the n that playSound takes: 0 hit, 1 miss, 2 bounce.
		sounds[0] = soundPool.load(this, R.raw.hit, 1);
		sounds[1] = soundPool.load(this, R.raw.miss, 1);
		sounds[2] = soundPool.load(this, R.raw.bounce, 1);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		setContentView(new GameSurfaceView(this));
	}

	// 前面に戻った時: 他の画面から戻ってもゲームを続ける
	protected void onResume() {
		super.onResume();
		paused = false;
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// On a device without an accelerometer nothing is registered, and accelerometer keeps its
		// last values.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	protected void onPause() {
		super.onPause();
		// Stops readings while the activity is in the background; onResume registers again.
		sensorManager.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		System.arraycopy(event.values, 0, accelerometer, 0, 3);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	static void playSound(int n) {
		// Plays at full volume on both channels with no loop and normal rate, and does not check
		// soundOn; an n outside 0..2 throws.
		soundPool.play(sounds[n], 1, 1, 0, 0, 1);
	}

	// ハイスコアの検査値
	static int checksum(int value) {
		// Int arithmetic wraps silently on overflow. The same function checks the stored high
		// score, and ScoreSaveTask uses it to produce the value it saves.
		return (value ^ 0x5a3c96) * 31 + 1234567;
	}

	// ゲームスレッドからの処理をUIスレッドで実行
	void runTask(Runnable task) {
		runOnUiThread(task);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are what onOptionsItemSelected tells apart.
		menu.add(0, 0, 0, R.string.menu_help);
		menu.add(0, 1, 0, R.string.menu_setting);
		menu.add(0, 2, 0, R.string.menu_score);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			startActivity(new Intent(this, Help.class));
		} else if (item.getItemId() == 1) {
			startActivity(new Intent(this, Setting.class));
		} else {
			// Any id other than 0 or 1 opens Score. The shared score string is set first, so Score
			// sends the current high score.
			score = String.valueOf(highScore);
			startActivityForResult(new Intent(this, Score.class), REQUEST_SCORE);
		}
		return true;
	}

	// スコア登録の結果
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so both a registered score and a failed one show their
		// message; a result with no intent shows nothing.
		if (requestCode == REQUEST_SCORE && data != null) {
			Toast.makeText(this, data.getCharSequenceExtra("REQUEST_SCORE_TEXT"), Toast.LENGTH_LONG).show();
		}
	}
}
