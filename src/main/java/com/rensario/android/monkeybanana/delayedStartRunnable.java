/*
 * Moves input focus to the game view so that it can receive key events.
 */
package com.rensario.android.monkeybanana;

// ロード後にゲーム画面へフォーカスを移し、キー入力を受けられるようにする
class delayedStartRunnable implements Runnable {

	private final GameSurfaceView view;

	delayedStartRunnable(GameSurfaceView view) {
		this.view = view;
	}

	public void run() {
		view.requestFocus();
	}
}
