/*
 * Sets up a gesture lock pattern for the current user. GestureListener is attached to the pattern
 * view. It rejects patterns with fewer cells than minPatternSize, and on an accepted draw it
 * changes the title to the second-draw prompt and freezes the view. On a match it saves the
 * encoded pattern under a key built from "gesture_pattern" plus the user id and returns RESULT_OK.
 * It then either opens the home tab or finishes, depending on nextTarget.
 */
package com.dranevex.zhiwang.activity.lock;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dranevex.component.security.GesturePatternView;
import com.dranevex.component.security.PatternVerifier;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.SharedPrefsUtil;

import java.util.List;

@Layout(R.layout.activity_create_gesture)
public class CreateGestureLockActivity extends BaseActivity {
    /**
     * This is the minimum number of cells a pattern needs. It is public, static and not final, so
     * any code can change it for every instance.
     */
    public static int minPatternSize = 4;

    @InjectView(R.id.tv_draw_gesture_title)
    TextView drawTitleView;
    @InjectView(R.id.gpv_draw_gesture)
    GesturePatternView patternView;
    @InjectView(R.id.tv_draw_error_hint)
    TextView drawErrorHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        patternView.setOnPatternListener(new GestureListener());
    }

    private class GestureListener extends PatternVerifier {
        @Override
        public void onPatternReset() {
            drawErrorHint.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean validatePattern(List<GesturePatternView.PatternCell> pattern) {
            // With the limit at 4, a three-cell pattern gets the toast, is cleared at once and
            // returns false.
            if (pattern.size() < minPatternSize) {
                Toast.makeText(CreateGestureLockActivity.this, "密码长度小于" + minPatternSize + ",请重设", 0).show();
                new GesturePatternView.ClearPatternTask().execute(patternView);
                return false;
            }
            drawTitleView.setText(R.string.second_draw_gesture_pattern);
            // The accepted pattern stays on screen and further drawing is blocked on the view.
            patternView.lockPattern();
            patternView.disableInput();
            return true;
        }

        @Override
        public void onPatternMismatch() {
            drawErrorHint.setVisibility(View.VISIBLE);
            // The wrong pattern and the error hint stay visible for 1500 ms before clearing, and
            // the title goes back to the first-draw prompt.
            new GesturePatternView.ClearPatternTask(1500L).execute(patternView);
            drawTitleView.setText(R.string.draw_gesture_pattern);
        }

        @Override
        public void onPatternMatch(final List<GesturePatternView.PatternCell> pattern) {
            // Because the user id is part of the key, each user keeps a separate stored pattern.
            SharedPrefsUtil.putString("gesture_pattern" + QxfApplication.getCurrentUser().user_id, GesturePatternView.encodePattern(pattern));
            setResult(RESULT_OK);
            if (nextTarget.equalsIgnoreCase("go_home")) {
                // nextTarget is cleared before going home, so the "go_home" route is used once
                // only.
                nextTarget = "";
                goToHomeTab();
            } else {
                finish();
            }
        }
    }
}
