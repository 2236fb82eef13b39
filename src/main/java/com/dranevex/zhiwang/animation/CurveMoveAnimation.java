/*
 * Moves a view along any Path. The path is measured once, when the animation is built. Each frame
 * then turns the interpolated time into a distance along the path and translates the view to the
 * point at that distance.
 */
package com.dranevex.zhiwang.animation;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Description: 曲线运动动画
 */
public class CurveMoveAnimation extends Animation {
    private PathMeasure pathMeasure;
    /**
     * Reused on every frame to receive the x and y of the current point.
     */
    private float[] position = new float[2];

    /**
     * 曲线运动动画
     *
     * @param path 运动路径
     */
    public CurveMoveAnimation(Path path) {
        pathMeasure = new PathMeasure(path, false);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The distance is the path length times the interpolated time. For example, a length of
        // 200 at time 0.25 gives the point 50 units along the path.
        pathMeasure.getPosTan(pathMeasure.getLength() * interpolatedTime, position, null);
        // setTranslate replaces the whole matrix, so the frame moves the view only by the point's
        // coordinates.
        t.getMatrix().setTranslate(position[0], position[1]);
    }
}
