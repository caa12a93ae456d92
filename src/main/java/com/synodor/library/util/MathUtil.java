/*
 * Maps floats onto a 0–100 sigmoid score, or clamps them into a range.
 */
package com.synodor.library.util;

public class MathUtil {
	// +inf: 100 [-inf, inf] => [0, 100], sigmoid curve
	public static int evaluate(float value, float limit, float clamp) {
		// At value == limit, x = 1.5, which scores 81; clamp scores 18; their midpoint scores 50.
		float x = (((value * 6) - limit * 3) - clamp * 3) / (limit * 2 - 2 * clamp);
		return (int) (100 / (1 + Math.exp(-x)));
	}
	
	public static float range(float value, float limit, float clamp){
		return value < clamp ? clamp : value > limit ? limit : value;
	}
}
