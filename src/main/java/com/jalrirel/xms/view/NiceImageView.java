/*
 * Clips the image to a rounded rectangle with a 4 dp corner radius before ImageView draws it.
 */
package com.jalrirel.xms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalrirel.xms.tools.DensityTool;

/**
 * ImageView with rounded corners (4dp).
 */
public class NiceImageView extends ImageView {

    private final Path clip = new Path();

    public NiceImageView(Context context) {
        super(context);
    }

    public NiceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = DensityTool.dipTopx(getContext(), 4);
        clip.reset();
        // The path is rebuilt on every draw from the current size, so it follows any resize.
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CW);
        // save and restore keep the clip from affecting anything drawn after this view.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
