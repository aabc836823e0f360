/*
 * Shows one image that can be pinched between 1x and 3x, double-tapped to animate between its
 * fitted size and 3x, and dragged while zoomed. baseMatrix fits the drawable centred in the view,
 * and suppMatrix holds the user's zoom and pan on top of it. Every change to suppMatrix goes
 * through apply, which clamps the pan and sets the product of the two matrices as the image
 * matrix. update rebuilds the fit and resets the zoom whenever the drawable or the size changes.
 * Touch handling asks the parent not to intercept while zoomed or pinching, and lets it intercept
 * again once a horizontal drag stops moving the image.
 */
package com.jalrirel.xms.ui.imgs.zoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、双击放大/还原、放大后拖动的图片。放大时拖到边缘后交还给父 ViewPager 翻页。
 */
public class PhotoView extends ImageView {
    /**
     * Largest zoom, measured relative to the fitted size, which counts as 1.
     */
    private static final float MAX_SCALE = 3f;
    // 适应控件的基础矩阵，以及在其上的缩放/平移
    private Matrix baseMatrix;
    /**
     * The user's zoom and pan are kept apart from the fit, so update can reset them with a single
     * reset() while the fit is recomputed.
     */
    private Matrix suppMatrix;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseMatrix = new Matrix();
        suppMatrix = new Matrix();
        // The MATRIX scale type is what makes setImageMatrix in apply take effect.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Panning is ignored at the fitted size and during a pinch, so a two-finger
                // gesture is not also read as a drag.
                if (isZoomed() && !scaleDetector.isInProgress()) {
                    float before = getDisplayRect().left;
                    // GestureDetector reports the distance as previous minus current position, so
                    // the negated values move the image with the finger.
                    suppMatrix.postTranslate(-dx, -dy);
                    apply();
                    // 横向已经到边，让 ViewPager 接手
                    if (dx != 0 && getDisplayRect().left == before) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zooms in to MAX_SCALE around the tapped point, or back to the fitted size if
                // already zoomed.
                post(new AnimatedZoom(isZoomed() ? 1f : MAX_SCALE, e.getX(), e.getY()));
                return true;
            }
        });
        // Usually returns early because the view has no size yet; onSizeChanged repeats the call
        // later.
        update();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        update();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 放大后或双指缩放时不让父 ViewPager 拦截
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // At the start of each gesture, the parent may intercept only when the image is at its
            // fitted size.
            getParent().requestDisallowInterceptTouchEvent(isZoomed());
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * 新图片或新尺寸：图片居中适应控件，缩放还原
     */
    private void update() {
        Drawable d = getDrawable();
        // 父类构造时 setImageDrawable 先于本类字段初始化
        if (suppMatrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Fits the whole drawable inside the view, keeping its aspect ratio and centring it, and
        // drops any earlier zoom.
        baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        suppMatrix.reset();
        apply();
    }

    private float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // Only uniform scales and translations are applied to suppMatrix, so its X scale is the
        // current zoom.
        return values[Matrix.MSCALE_X];
    }

    private boolean isZoomed() {
        // The small margin above 1 absorbs float rounding after zooming back to the fitted size.
        return getScale() > 1.01f;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the resulting zoom to [1, MAX_SCALE] and rescales the factor to match: at 2.5x
        // with a factor of 1.5, 3.75 is clamped to 3, so the factor becomes 1.2.
        float scale = Math.max(1f, Math.min(MAX_SCALE, getScale() * factor));
        factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        apply();
    }

    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        // Without a drawable, the rect has zero size and sits at the mapped origin.
        RectF rect = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        m.mapRect(rect);
        return rect;
    }

    /**
     * 限制平移：图片小于控件时居中，大于控件时不留空边；然后显示
     */
    private void apply() {
        RectF rect = getDisplayRect();
        float dx = 0, dy = 0;
        // Example for a 1000 px wide view: an image 600 px wide at left 100 gets dx 100 and is
        // centred; an image 2000 px wide at left 50 gets dx -50, so no gap is left on the left.
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        // The correction is added to suppMatrix itself, so later drags start from the clamped
        // position.
        suppMatrix.postTranslate(dx, dy);
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        setImageMatrix(m);
    }

    /**
     * 双击缩放动画，200ms 内逐帧缩放到目标倍数
     */
    private class AnimatedZoom implements Runnable {
        /**
         * Initialised when the double tap creates the runnable, so the animation starts from the
         * zoom at that moment.
         */
        private final float from = getScale();
        private final float target, focusX, focusY;
        private final long start = System.currentTimeMillis();

        AnimatedZoom(float target, float focusX, float focusY) {
            this.target = target;
            this.focusX = focusX;
            this.focusY = focusY;
        }

        @Override
        public void run() {
            float t = Math.min(1f, (System.currentTimeMillis() - start) / 200f);
            // Interpolates the wanted zoom linearly and divides it by the current zoom to get a
            // factor. From 1 to 3 at 100 ms the target is 2; if the zoom is already 1.6, the
            // factor is 1.25.
            zoomBy((from + (target - from) * t) / getScale(), focusX, focusY);
            if (t < 1f) {
                // minSdk 19，postOnAnimation 可直接使用
                SDK16.postOnAnimation(PhotoView.this, this);
            }
        }
    }
}
