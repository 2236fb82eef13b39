package com.dranevex.zhiwang.ui.chartview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Charts from data: values are laid out on the value axis, points spread evenly across the
 * width, the range grows to the data unless fixed, and a touch picks the point under it.
 */
@RunWith(RobolectricTestRunner.class)
public class LineChartViewTest {

    private static LineChartView chartWith(float[] values, boolean fixedRange) {
        LineChartView chart = new LineChartView(RuntimeEnvironment.getApplication());
        String[] labels = new String[values.length];
        Mark[] marks = new Mark[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = "d" + i;
        }
        chart.addSet(new LineSet(labels, values, marks));
        chart.setAxisRange(0, 4, 1).setShowLabels(false).setShowBorder(false).setFixedRange(fixedRange).apply();
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 200);
        chart.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        return chart;
    }

    @Test
    public void pointsArePlacedFromTheirValues() {
        LineChartView chart = chartWith(new float[]{0, 1, 2, 3, 4}, true);
        ChartSet set = chart.getData().get(0);
        for (int i = 0; i < 5; i++) {
            assertEquals(100f * i, set.getEntry(i).getX(), 0.01f);
            assertEquals(200f - 50f * i, set.getEntry(i).getY(), 0.01f);
        }

        // A value above the fixed range is drawn past the top; an open range grows to hold it.
        assertEquals(-100f, chartWith(new float[]{0, 6}, true).getData().get(0).getEntry(1).getY(), 0.01f);
        LineChartView open = chartWith(new float[]{0, 6}, false);
        assertEquals(0f, open.getData().get(0).getEntry(1).getY(), 0.01f);
        assertEquals(200f, open.getData().get(0).getEntry(0).getY(), 0.01f);
    }

    @Test
    public void touchReportsThePointUnderTheFingerUntilRelease() {
        LineChartView chart = chartWith(new float[]{0, 1, 2, 3, 4}, true);
        final List<String> calls = new ArrayList<>();
        chart.setOnTouchIndexChangedListener(new OnTouchIndexChangedListener() {
            @Override
            public void onTouchIndexChanged(int newIndex) {
                calls.add("index " + newIndex);
            }

            @Override
            public void onTouchEnded() {
                calls.add("ended");
            }
        });
        long now = SystemClock.uptimeMillis();
        chart.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 210, 100, 0));
        chart.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 215, 60, 0));
        chart.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 290, 60, 0));
        chart.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 290, 60, 0));
        assertEquals("[index 2, index 3, ended]", calls.toString());
    }
}
