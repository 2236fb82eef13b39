/*
 * Checks a finished gesture against a pattern that was set from its string form. It reports a
 * start, a match or a mismatch through abstract callbacks. Until setPattern is called, every
 * detected gesture counts as a mismatch.
 */
package com.dranevex.component.security;

import java.util.List;

public abstract class PatternMatchListener implements GesturePatternView.PatternListener {

	private List<GesturePatternView.PatternCell> pattern = null;

	@Override
	public void onPatternCleared() {
		
	}

	@Override
	public void onPatternStart() {
		// Start is forwarded to onAttemptStarted, while onPatternCleared itself does nothing.
		onAttemptStarted();
	}

	/**
	 * 手势检查
	 */
	@Override
	public void onPatternDetected(List<GesturePatternView.PatternCell> input) {
		// List equality compares the cells pairwise in order.
		if (pattern != null && pattern.equals(input)) {
			onPatternMatched();
		} else {
			onPatternMismatched();
		}
	}

	@Override
	public void onPatternProgress(List<GesturePatternView.PatternCell> input) {
	}

	public abstract void onPatternMismatched();

	public abstract void onAttemptStarted();

	public abstract void onPatternMatched();

	public void setPattern(String pattern){
		this.pattern = GesturePatternView.stringToPattern(pattern);
	}

}
