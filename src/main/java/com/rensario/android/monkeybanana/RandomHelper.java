/*
 * Wraps one shared Random; nextInt throws unless n is greater than 0.
 */
package com.rensario.android.monkeybanana;

import java.util.Random;

// ゲームの乱数
final class RandomHelper {

	private static final Random random = new Random();

	// 0 以上 n 未満の乱数
	static int nextInt(int n) {
		return random.nextInt(n);
	}
}
