package com.dranevex.component.security;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势验证器
 * 
 */
public abstract class PatternVerifier implements GesturePatternView.PatternListener {

	/** 设置手势密码 */
	private List<GesturePatternView.PatternCell> pattern;

	@Override
	public void onPatternCleared() {
		
	}
	

	@Override
	public void onPatternStart() {
		onPatternReset();
	}

	/**
	 * 手势检查
	 */
	@Override
	public void onPatternDetected(List<GesturePatternView.PatternCell> input) {
		// The first input is stored as the new pattern, and the next input must repeat it to
		// confirm.
		if (pattern == null) {   // 设置手势密码
			// 创建新的图案
			pattern = new ArrayList<GesturePatternView.PatternCell>(input);
			if (!validatePattern(input)) {
				// A rejected pattern is dropped, so the next input starts over as a first entry.
				pattern = null;
			}
		} else {                // 手势密码校验
			// Compares element by element in order. After a match the pattern is kept for later
			// checks.
			if (pattern.equals(input)) {
				onPatternMatch(pattern);
			} else {
				pattern = null;
				// A mismatch also discards the stored pattern, so setting restarts.
				onPatternMismatch();
			}
		}
	}

	@Override
	public void onPatternProgress(List<GesturePatternView.PatternCell> input) {
	}

	/**
	 * Verify the pattern valid or not.
	 * @param pat
	 * @return true if the pattern is kept
	 */
	public abstract boolean validatePattern(List<GesturePatternView.PatternCell> pat);

	/**
	 * Called when a new pattern input starts.
	 */
	public abstract void onPatternReset();

	public abstract void onPatternMismatch();

	public abstract void onPatternMatch(List<GesturePatternView.PatternCell> pat);
}
