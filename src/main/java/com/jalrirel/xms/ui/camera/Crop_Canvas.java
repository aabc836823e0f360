/*
 * Shows a bitmap in an ImageView with a movable, resizable crop rectangle and returns the selected
 * pixels as a new bitmap. Callers set the crop size and canvas box size, then call setBitmap. The
 * first onDraw after that maps the bitmap into view coordinates (dst), places the crop rectangle
 * (ChooseArea), and derives the four corner handles and four dimming rectangles from it. Touch
 * events then move ChooseArea or drag one of its corners inside dst, and every redraw rebuilds the
 * dimming rectangles. getSubsetBitmap maps ChooseArea back to bitmap pixels, and getFinalBitmap
 * scales that cut to the output limits.
 */
package com.jalrirel.xms.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.jalrirel.xms.MyApplication;
import com.jalrirel.xms.tools.LogUtils;

public class Crop_Canvas extends ImageView {
    private final String TAG = "Crop_Canvas";
    /**
     * Values stored in recFlag to say which corner a drag resizes; recFlag holds -1 while no
     * corner is held, which makes dragCorner return false so the drag moves the box instead.
     */
    private static final int PRESS_LB = 0;
    private static final int PRESS_LT = 1;
    private static final int PRESS_RB = 2;
    private static final int PRESS_RT = 3;
    //回调接口的引用
    private drawOverCallBack iCallBack;

    /**
     * Both constructors run init, so the rectangles and paints exist before any layout or touch
     * handling.
     */
    public Crop_Canvas(Context context) {
        super(context);
        init();
    }

    public Crop_Canvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Set by setCanvasBoxSize. dealAreaFromSetBitmap compares it with the bitmap size, and
     * imageScale centres a fixed crop area within it, so it must be set before setBitmap and the
     * first draw.
     */
    private int intCanvasBoxWidth;//显示框宽度
    private int intCanvasBoxHeight;//显示框高度
    /**
     * Bitmap size recorded by setBitmap. transferImages divides by it, and getSubsetBitmap resets
     * both values to zero.
     */
    private int intScaleWidth;//缩放宽度
    private int intScaleHeight;//缩放高度
    /**
     * dealAreaFromSetBitmap overwrites these when the bitmap is smaller than the requested area.
     */
    private int intCropAreaWidth;//要求的精确的裁剪区域宽度(0:适应图片)
    private int intCropAreaHeight;//要求的精确的裁剪区域高度(0:适应图片)
    private boolean bCropAreaFixed = false;//要求的区域是否已定义:true-已定义,false-未定义(随图片大小)
    /**
     * Width divided by height of the requested crop, for example 400x200 gives 2.0. Corner drags
     * and dealAreaFromSetBitmap hold ChooseArea to this ratio only while bCropAreaFixed is true.
     */
    private float fScaleForWdH;//固定宽度相对于高度的放大/缩小比例
    /**
     * Limits read by getFinalBitmap. setCropAreaSize resets them to the crop size with compression
     * off, so a setOutMaxSize call that turns compression on must come after it.
     */
    private int intOutBitmapWidth;//输出位图宽度
    private int intOutBitmapHeight;//输出位图高度
    private boolean bOutBitmapCompress = false;//输出位图是否已压缩(默认=false:不压缩)
    /**
     * Only transferImages reads this; with the value 1, both scale factors there come out as 1.
     */
    private int intScaleTimes = 1;//放大缩小倍数
    private Bitmap bitMap = null;
    /**
     * Bitmap bounds in pixels starting at 0,0; imageScale maps this through the image matrix into
     * dst.
     */
    private RectF src = null;    /* 源图片大小，bitmap=source  */
    /**
     * On-screen rectangle of the bitmap in view coordinates, padding included; moves and corner
     * drags of ChooseArea are clamped to it.
     */
    private RectF dst = null; /* 显示的图片大小  */
    /**
     * Crop rectangle in view coordinates. imageScale replaces it, then touch handling edits it in
     * place.
     */
    private RectF ChooseArea = null;
    private Paint mPaint = null;
    private Matrix matrix = null;
    /**
     * Last touch point. Each move computes its delta from these and then updates them, so each
     * delta covers one event only.
     */
    private int mx = 0;
    private int my = 0;

    /**
     * True from an ACTION_DOWN that hit the box or a corner until ACTION_UP; ACTION_MOVE is
     * ignored while it is false.
     */
    private boolean touchFlag = false;
    /**
     * Set true in init; ACTION_DOWN is only handled while it is true.
     */
    private boolean cutFlag = false;
    /**
     * Which corner is being dragged, one of the PRESS_ values, or -1 for none.
     */
    private int recFlag = -1;
    /**
     * When true, the next onDraw recomputes dst and ChooseArea through imageScale instead of only
     * refreshing the dimming rectangles.
     */
    private boolean firstFlag = false;

    /**
     * Handle squares of rectFCornerSize drawn inside ChooseArea's corners; setPressRecLoc rebuilds
     * them after every change.
     */
    private RectF recLT = null;
    private RectF recRT = null;
    private RectF recLB = null;
    private RectF recRB = null;

    //裁剪区域外的半透明阴影
    private int LEFT_AREA_ALPHA = 0x7F;//0xFF不透明 0x7F半透明 0x00透明
    /**
     * Four dimming rectangles covering dst outside ChooseArea. They are created in setBitmap,
     * which must therefore run before the first onDraw draws them.
     */
    private RectF leftRectL = null;
    private RectF leftRectR = null;
    private RectF leftRectT = null;
    private RectF leftRectB = null;
    /**
     * Filled with Paint's default black at alpha LEFT_AREA_ALPHA, giving a half-transparent shade.
     */
    private Paint leftAreaPaint = null;

    //正方形的边长,对应四个角的方框
    private int rectFCornerSize = 10;
    /**
     * Smallest width and height a corner drag leaves ChooseArea. rectFCornerSize (10) sizes the
     * handles, and isInRect widens touch targets by twice that.
     */
    private int rectFAreaSzie = 50;

    /**
     * ChooseArea is still empty here, so setPressRecLoc places the handles around the origin.
     * Setting src to null leaves layout waiting for setBitmap.
     */
    private void init() {
        LogUtils.i(TAG, "init()");
        cutFlag = true;
        this.recLT = new RectF();
        this.recLB = new RectF();
        this.recRT = new RectF();
        this.recRB = new RectF();

        this.dst = new RectF();
        this.mPaint = new Paint();
        this.mPaint.setColor(Color.RED);
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.ChooseArea = new RectF();
        setPressRecLoc();
        this.src = null;

        this.firstFlag = true;

        //透明度灰色
        leftAreaPaint = new Paint();
        leftAreaPaint.setStyle(Paint.Style.FILL);
        leftAreaPaint.setAlpha(LEFT_AREA_ALPHA);
    }

    //设置图片
    public void setBitmap(Bitmap bitMap, drawOverCallBack iCallBack) {
        // The sizes are stored before dealAreaFromSetBitmap reads them. firstFlag then makes the
        // next onDraw lay out the new image; the drawable is used only to read the size.
        this.iCallBack = iCallBack;

        intScaleWidth = bitMap.getWidth();
        intScaleHeight = bitMap.getHeight();
        LogUtils.i(TAG, "setBitmap()-Bitmap: Width=" + intScaleWidth + " Height=" + intScaleHeight);
        BitmapDrawable drawable = new BitmapDrawable(bitMap);
        dealAreaFromSetBitmap(drawable);
        this.bitMap = bitMap;
        setImageBitmap(this.bitMap);
        this.firstFlag = true;

        this.leftRectB = new RectF();
        this.leftRectL = new RectF();
        this.leftRectR = new RectF();
        this.leftRectT = new RectF();
    }

    //清 除导入的位图
    public void clearBitmap() {
        LogUtils.d(TAG, "clearBitmap():");

        // If a layout has already been drawn, the dimming rectangles are refreshed from the
        // current dst and ChooseArea. With bitMap null, getSubsetBitmap catches the failure and
        // returns null until setBitmap runs again.
        if (!firstFlag) {
            set_LeftArea_Alpha();
        }
        this.firstFlag = true;
        bitMap = null;
        MyApplication.getInstance().clearMemory();
    }

    //清除裁剪尺寸
    public void clearCropAreaSize() {
        LogUtils.d(TAG, "clearCropAreaSize()");
        intCropAreaHeight = 0;
        intCropAreaWidth = 0;
        bCropAreaFixed = false;
    }

    //设置裁剪大小
    public void setCropAreaSize(int width, int height) {
        // Both sides must be positive to fix the ratio. Otherwise the box follows the whole image,
        // while the previous width and height stay stored. The output limits are reset to these
        // values in both cases.
        if ((width > 0) && (height > 0)) {
            bCropAreaFixed = true;
            this.intCropAreaWidth = width;
            this.intCropAreaHeight = height;
            fScaleForWdH = Float.valueOf(width) / Float.valueOf(height);
        } else {
            bCropAreaFixed = false;
        }
        //输出位图的大小默认=裁剪区域大小
        setOutMaxSize(width, height, false);
        LogUtils.d(TAG, "setCropAreaSize(): Width=" + this.intCropAreaWidth + " Heigth=" + this.intCropAreaHeight + " Fixed=" + bCropAreaFixed + " Scale=" + fScaleForWdH);
    }

    //设置画布大小
    public void setCanvasBoxSize(int width, int height) {
        LogUtils.d(TAG, "setCanvasBoxSize(): Width=" + width + " Heigth=" + height);
        this.intCanvasBoxWidth = width;
        this.intCanvasBoxHeight = height;
    }

    //设置输出位图的最大尺寸
    public void setOutMaxSize(int width, int height, boolean bCompress) {
        this.intOutBitmapWidth = width;
        this.intOutBitmapHeight = height;
        this.bOutBitmapCompress = bCompress;
        LogUtils.d(TAG, "setOutMaxSize(): Width=" + width + " Heigth=" + height + " Compress=" + bCompress);
    }

    //转换图像
    public Bitmap transferImages() {
        // Needs setBitmap to have run and getSubsetBitmap not to have run since, because a zero
        // size divides by zero here and gives createBitmap an empty region.
        int targetWidth = intScaleWidth * intScaleTimes;
        int targetHeight = intScaleHeight * intScaleTimes;

        float widthScaleValue = (float) targetWidth / intScaleWidth;
        float hightScaleValue = (float) targetHeight / intScaleHeight;

        //图像的缩放
        Matrix mt = new Matrix();
        mt.postScale(widthScaleValue, hightScaleValue);

        // setRotate replaces the matrix content with a 90 degree rotation, so createBitmap returns
        // the whole source turned by 90 degrees.
        mt.setRotate(90);

        Bitmap bitMap = Bitmap.createBitmap(this.bitMap, 0, 0, intScaleWidth, intScaleHeight, mt, true);
        // The rotated copy is taken before clearBitmap drops this.bitMap and marks the view for
        // relayout.
        this.clearBitmap();
        return bitMap;
    }

    //获取输出图片的实际区域
    public Bitmap getSubsetBitmap() {
        Bitmap bmp = null;
        int left, top, right, bottom;
        LogUtils.i(TAG, "getSubsetBitmap(): dst=" + dst + " bitMap=" + bitMap);
        try {
            //切图的矩形
            float scaleWidth = bitMap.getWidth() / (dst.right - dst.left);
            float scaleHeigth = bitMap.getHeight() / (dst.bottom - dst.top);

            left = (int) ((ChooseArea.left - dst.left) * scaleWidth);
            right = (int) ((left + (ChooseArea.right - ChooseArea.left) * scaleWidth));
            top = (int) ((ChooseArea.top - dst.top) * scaleHeigth);
            bottom = (int) ((top + (ChooseArea.bottom - ChooseArea.top) * scaleHeigth));
            src = new RectF(left, top, right, bottom);
            LogUtils.d(TAG, "getSubsetBitmap(): left=" + left + " top=" + top + " right=" + right + " bottom=" + bottom);
            // createBitmap throws if the region leaves the bitmap or bitMap is null; the catch
            // turns that into a null result.
            bmp = Bitmap.createBitmap(bitMap, left, top, right - left, bottom - top);
        } catch (Exception e) {
            LogUtils.e(TAG, "getSubsetBitmap():获取裁剪区域图片失败.");
            bmp = null;
        }

        // Whatever the outcome, the next onDraw recomputes the layout, and the zeroed sizes keep
        // transferImages from working until setBitmap runs again.
        this.firstFlag = true;
        this.intScaleHeight = 0;
        this.intScaleWidth = 0;
        set_LeftArea_Alpha();

        return bmp;
    }

    //获取最终位图（裁剪,压缩）
    public Bitmap getFinalBitmap() {
        LogUtils.i(TAG, "getFinalBitmap(): bOutBitmapCompress=" + bOutBitmapCompress + " bCropAreaFixed=" + bCropAreaFixed);
        Bitmap bmp = null;
        // Each call cuts a fresh subset, which also triggers the relayout and size reset done by
        // getSubsetBitmap.
        Bitmap bitMap = getSubsetBitmap();
        if (bitMap == null) {
            LogUtils.e(TAG, "getFinalBitmap():获取裁剪区域图片失败.");
            return null;
        }
        int bmWidth = bitMap.getWidth();
        int bmHight = bitMap.getHeight();
        if (bOutBitmapCompress) {
            bmp = bitMap;
            //非固定尺寸,按最大的输出区域尺寸进行按比例缩放
            if ((bmWidth > intOutBitmapWidth) || (bmHight > intOutBitmapHeight)) {
                Matrix matrix = new Matrix();
                float tmpWidth = (float) intOutBitmapWidth / bmWidth;
                float tmpHight = (float) intOutBitmapHeight / bmHight;
                LogUtils.i(TAG, "getFinalBitmap():bmWidth=" + bmWidth + " bmHight=" + bmHight + " scaleWidth=" + tmpWidth + " scaleHeight=" + tmpHight);
                float scale = tmpWidth;
                if (tmpWidth < tmpHight) scale = tmpWidth;
                else scale = tmpHight;
                matrix.postScale(scale, scale);
                bmp = Bitmap.createBitmap(bitMap, 0, 0, bmWidth, bmHight, matrix, false);
            }
        } else {
            if (bCropAreaFixed) {
                //固定尺寸,按实际的固定尺寸进行缩放
                if ((bmWidth > intOutBitmapWidth) || (bmHight > intOutBitmapHeight)) {
                    bmp = Bitmap.createScaledBitmap(bitMap, intCropAreaWidth, intCropAreaHeight, false);
                } else {
                    bmp = bitMap;
                }
            } else {
                bmp = bitMap;
            }
        }
        LogUtils.i(TAG, "getFinalBitmap(): bm.size=" + bmp.getWidth() + "*" + bmp.getHeight());
        return bmp;
    }

    /**
     * Returns the field itself, so changes the caller makes alter the box that is drawn and
     * cropped.
     */
    public RectF getChooseArea() {
        return ChooseArea;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reset to red on every event; moving the box sets it back to green.
        mPaint.setColor(Color.RED);

        //画布触屏事件
        //单点
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.cutFlag) {
                mx = (int) (event.getX());
                my = (int) (event.getY());

                // The interior test runs before the corner test. Corner targets reach 30 pixels
                // inward, but the interior starts 10 pixels in, so a touch 15 pixels inside the
                // top-left corner moves the box instead of resizing it.
                if (judgeLocation(mx, my)) {
                    touchFlag = true;
                    mPaint.setColor(Color.GREEN);
                    invalidate();
                    // Returning true claims the gesture, so the following ACTION_MOVE events reach
                    // this view.
                    return true;
                }

                if (findPressedCorner((int) event.getX(), (int) event.getY()) == true) {
                    touchFlag = true;
                    mPaint.setColor(Color.RED);
                    return true;
                }
            }
        }

        // While a corner is held, dragCorner performs the resize and returns true. Otherwise the
        // drag moves the whole box.
        if ((event.getAction() == MotionEvent.ACTION_MOVE) && (touchFlag == true)) {
            if ((dragCorner((int) (event.getX()), (int) (event.getY()))) == true)
                return true;

            // When the box covers all of dst there is no room to move, so the drag is ignored.
            if (!((ChooseArea.left == dst.left) && (ChooseArea.top == dst.top) &&
                    (ChooseArea.right == dst.right) && (ChooseArea.bottom == dst.bottom))) {
                // The delta is measured from the previous event, then mx and my are advanced to
                // this point.
                int moveX = (int) (event.getX()) - mx;
                int moveY = (int) (event.getY()) - my;
                moveChooseArea(moveX, moveY);
                mx = (int) (event.getX());
                my = (int) (event.getY());
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Ends the gesture: the next drag must hit a corner again before it resizes.
            recFlag = -1;
            invalidate();
            touchFlag = false;
        }
        // Events not returned above, including box moves and ACTION_UP, are also passed to
        // ImageView's own handling.
        return super.onTouchEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The first draw after setBitmap, clearBitmap or getSubsetBitmap lays the image out. Later
        // draws only rebuild the dimming rectangles, since touch handling changes ChooseArea in
        // place.
        if (firstFlag == true) {
            imageScale();
            this.firstFlag = false;
            this.mPaint.setColor(Color.RED);
        } else {
            set_LeftArea_Alpha();
        }

        canvas.drawRect(ChooseArea, mPaint);
        // The handles share mPaint and leave it blue; on a later draw the box takes whatever color
        // touch handling set after that.
        mPaint.setColor(Color.BLUE);
        canvas.drawRect(recLT, mPaint);
        canvas.drawRect(recLB, mPaint);
        canvas.drawRect(recRT, mPaint);
        canvas.drawRect(recRB, mPaint);

        canvas.drawRect(leftRectL, leftAreaPaint);
        canvas.drawRect(leftRectR, leftAreaPaint);
        canvas.drawRect(leftRectT, leftAreaPaint);
        canvas.drawRect(leftRectB, leftAreaPaint);

        //绘制结束后通知调用方
        if (iCallBack != null) {
            // Runs after every draw, including each redraw during a drag, not only the first
            // layout.
            iCallBack.overCallBack();
        }
    }

    /**
     * Called only from setBitmap, after intScaleWidth and intScaleHeight were set from the same
     * bitmap, so both branches below give src the bitmap's own size.
     */
    private void dealAreaFromSetBitmap(BitmapDrawable drawable) {
        int intrinsicWidth = drawable.getBitmap().getWidth();
        int intrinsicHeight = drawable.getBitmap().getHeight();
        LogUtils.i(TAG, "dealAreaFromSetBitmap(): getIntrinsicWidth=" + intrinsicWidth + " getIntrinsicHeight=" + intrinsicHeight);

        int rectFRight;
        int rectFBottom;
        //如果图片超出绘制框,则适应绘制框
        if ((intCanvasBoxWidth < intrinsicWidth) || (intCanvasBoxHeight < intrinsicHeight)) {
            rectFRight = intScaleWidth;
            rectFBottom = intScaleHeight;
        } else {
            //正常显示
            rectFRight = intrinsicWidth;
            rectFBottom = intrinsicHeight;
        }
        this.src = new RectF(0, 0, rectFRight, rectFBottom);
        LogUtils.i(TAG, "dealAreaFromSetBitmap():rectFRight=" + rectFRight + " rectFBottom=" + rectFBottom);

        //没有限制裁剪范围,返回
        if (bCropAreaFixed == false) {
            return;
        }

        //图片小于裁剪区域时,设置裁剪区域为图片大小
        if ((intrinsicWidth < intCropAreaWidth) || (intrinsicHeight < intCropAreaHeight)) {
            // Shrinks the requested area to fit inside the image at the requested ratio. For
            // example, a 400x200 request (ratio 2) on a 300x300 image (ratio 1) becomes 300x150,
            // and a 200x400 request (ratio 0.5) becomes 150x300.
            float scale = Float.valueOf(intrinsicWidth) / Float.valueOf(intrinsicHeight);
            // If the image already has the requested ratio, the crop takes the image size.
            if (fScaleForWdH == scale) {
                intCropAreaWidth = intrinsicWidth;
                intCropAreaHeight = intrinsicHeight;
            } else if (fScaleForWdH < scale) {
                intCropAreaHeight = intrinsicHeight;
                intCropAreaWidth = (int) (Float.valueOf(intrinsicHeight) * fScaleForWdH);
            } else {
                intCropAreaWidth = intrinsicWidth;
                intCropAreaHeight = (int) (Float.valueOf(intrinsicWidth) / fScaleForWdH);
            }
            LogUtils.i(TAG, "dealAreaFromSetBitmap(): intCropAreaWidth=" + intCropAreaWidth + " intCropAreaHeight=" + intCropAreaHeight);

            // setBitmap sets firstFlag only after this call, so this tests the state left from the
            // previous image's layout.
            if (firstFlag == false) {
                set_LeftArea_Alpha();
            }
            return;
        }
    }

    private void imageScale() {
        LogUtils.i(TAG, "imageScale(): dst=" + dst + " src=" + src + " bCropAreaFixed=" + bCropAreaFixed);
        // The image matrix maps bitmap pixels into the content area; adding padding below turns
        // those into view coordinates.
        matrix = getImageMatrix();
        matrix.mapRect(dst, src);

        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingLeft = getPaddingLeft();
        int paddingBottom = getPaddingBottom();
        LogUtils.i(TAG, "imageScale(): dst=" + dst + " padding=" + paddingTop + "," + paddingRight + "," + paddingBottom + "," + paddingLeft);
        //图像适应画布
        dst.set(
                dst.left + paddingLeft,
                dst.top + paddingTop,
                dst.right + paddingLeft,
                dst.bottom + paddingTop);

        //有限制矩形
        if (this.bCropAreaFixed) {
            // The subtraction is halved in integer math before the float conversion. A 1080x1440
            // box with a 600x400 crop gives 240 to 840 and 520 to 920, but a 1081 wide box gives
            // 240 to 841, one pixel wider. The area is centred on the canvas box, not on dst.
            float startX = (intCanvasBoxWidth - this.intCropAreaWidth) / 2;
            float endX = intCanvasBoxWidth - startX;
            float startY = (intCanvasBoxHeight - this.intCropAreaHeight) / 2;
            float endY = intCanvasBoxHeight - startY;
            ChooseArea = new RectF(startX + paddingLeft, startY + paddingTop, endX + paddingLeft, endY + paddingTop);
        } else {
            //无限制
            ChooseArea = new RectF(dst.left, dst.top, dst.right, dst.bottom);
        }

        LogUtils.i(TAG, "imageScale(): dst=" + dst + " ChooseArea=" + ChooseArea);

        // The dimming rectangles and handles are derived from the new box, so they must follow the
        // ChooseArea assignment.
        set_LeftArea_Alpha();
        setPressRecLoc();
    }

    /**
     * The left and right strips span dst's full height, while the top and bottom strips span only
     * ChooseArea's width, so the four pieces do not overlap.
     */
    private void set_LeftArea_Alpha() {
        leftRectL.set(dst.left, dst.top, ChooseArea.left, dst.bottom);
        leftRectR.set(ChooseArea.right, dst.top, dst.right, dst.bottom);
        leftRectT.set(ChooseArea.left, dst.top, ChooseArea.right, ChooseArea.top);
        leftRectB.set(ChooseArea.left, ChooseArea.bottom, ChooseArea.right, dst.bottom);
    }

    /**
     * Passes the movement since the last event to the held corner's handler. It then advances mx
     * and my so the next delta starts from this point.
     */
    private boolean dragCorner(int x, int y) {
        switch (recFlag) {
            case PRESS_LB:
                pressLB(x - mx, y - my);
                break;
            case PRESS_LT:
                pressLT(x - mx, y - my);
                break;
            case PRESS_RB:
                pressRB(x - mx, y - my);
                break;
            case PRESS_RT:
                pressRT(x - mx, y - my);
                break;
            default:
                return false;
        }
        mx = x;
        my = y;
        invalidate();
        return true;
    }

    /**
     * 寻找被按下的角
     */
    private boolean findPressedCorner(int x, int y) {
        // Checked in the order LB, LT, RB, RT. At the 50 pixel minimum height the LB and LT
        // targets overlap by 10 pixels, and LB wins there.
        boolean bIsInRect = true;

        if (isInRect(x, y, recLB)) {
            recFlag = PRESS_LB;
            bIsInRect = true;
        } else if (isInRect(x, y, recLT)) {
            recFlag = PRESS_LT;
            bIsInRect = true;
        } else if (isInRect(x, y, recRB)) {
            recFlag = PRESS_RB;
            bIsInRect = true;
        } else if (isInRect(x, y, recRT)) {
            recFlag = PRESS_RT;
            bIsInRect = true;
        } else {
            bIsInRect = false;
        }
        return bIsInRect;
    }

    private boolean isInRect(int x, int y, RectF rectF) {
        boolean bResult = false;
        // Grows each 10 pixel handle into a 50 pixel target. The left and right bounds are
        // inclusive, while the top and bottom bounds are strict.
        int offset = rectFCornerSize * 2;
        if ((x >= rectF.left - offset)
                && (x <= rectF.right + offset)
                && (y > rectF.top - offset)
                && (y < rectF.bottom + offset))
            bResult = true;
        return bResult;
    }

    //处理点下左下角后左下角位置:范围：简单的按坐标值增减
    private void pressLB(int xper, int yper) {
        // With a fixed ratio, the side that is too long is cut back to match. For a 200x100 box at
        // ratio 2, a drag of -20,+10 gives 220x110 and is kept, but -20,0 gives a 2.2 ratio and
        // tLeft is pushed back to 200 wide.
        float tLeft = ChooseArea.left + xper;
        float tRight = ChooseArea.right;
        float tTop = ChooseArea.top;
        float tBottom = ChooseArea.bottom + yper;

        //固定尺寸
        if (bCropAreaFixed) {
            float fTmpHeight = tBottom - tTop;
            float fTmpWidth = tRight - tLeft;
            float fTmpScale = fTmpWidth / fTmpHeight;
            if (fScaleForWdH > fTmpScale) {
                tBottom += fTmpWidth * (1.0f / fScaleForWdH) - fTmpHeight;
            } else if (fScaleForWdH < fTmpScale) {
                tLeft -= fTmpHeight * fScaleForWdH - fTmpWidth;
            }
        }

        //判断范围
        if ((tLeft > tRight - rectFAreaSzie)
                || (tLeft < dst.left)
                || (tBottom > dst.bottom)
                || (tBottom < tTop + rectFAreaSzie)) {

            // The edge clamps run first and the minimum size clamps last, so the minimum wins when
            // both apply.
            if (tLeft < dst.left) {
                tLeft = dst.left;
            }
            if (tBottom > dst.bottom) {
                tBottom = dst.bottom;
            }
            if (tLeft > tRight - rectFAreaSzie) {
                tLeft = tRight - rectFAreaSzie;
            }
            if (tBottom < tTop + rectFAreaSzie) {
                tBottom = tTop + rectFAreaSzie;
            }
        }
        ChooseArea.set(tLeft, tTop, tRight, tBottom);
        setPressRecLoc();
    }

    /**
     * 处理点下左上角后左上角位置
     */
    private void pressLT(int x, int y) {
        // Same scheme with the top edge moving: a box too tall for the ratio has its top lowered,
        // and a box too wide has its left edge moved right.
        float tLeft = ChooseArea.left + x;
        float tRight = ChooseArea.right;
        float tTop = ChooseArea.top + y;
        float tBottom = ChooseArea.bottom;

        //固定尺寸
        if (bCropAreaFixed) {
            float fTmpHeight = tBottom - tTop;
            float fTmpWidth = tRight - tLeft;
            float fTmpScale = fTmpWidth / fTmpHeight;
            if (fScaleForWdH > fTmpScale) {
                tTop -= fTmpWidth * (1.0f / fScaleForWdH) - fTmpHeight;
            } else if (fScaleForWdH < fTmpScale) {
                tLeft -= fTmpHeight * fScaleForWdH - fTmpWidth;
            }
        }

        if ((tLeft > tRight - rectFAreaSzie)
                || (tLeft < dst.left)
                || (tTop > tBottom - rectFAreaSzie)
                || (tTop < dst.top)) {
            if (tLeft < dst.left) {
                tLeft = dst.left;
            }
            if (tTop < dst.top) {
                tTop = dst.top;
            }
            if (tLeft > tRight - rectFAreaSzie) {
                tLeft = tRight - rectFAreaSzie;
            }
            if (tTop > tBottom - rectFAreaSzie) {
                tTop = tBottom - rectFAreaSzie;
            }
        }
        ChooseArea.set(tLeft, tTop, tRight, tBottom);
        setPressRecLoc();
    }

    /**
     * 处理点下右上角后右上角位置
     */
    private void pressRT(int x, int y) {
        // Same scheme with the top and right edges moving; the ratio fix lowers the top or moves
        // the right edge back.
        float tLeft = ChooseArea.left;
        float tRight = ChooseArea.right + x;
        float tTop = ChooseArea.top + y;
        float tBottom = ChooseArea.bottom;

        //固定尺寸
        if (bCropAreaFixed) {
            float fTmpHeight = tBottom - tTop;
            float fTmpWidth = tRight - tLeft;
            float fTmpScale = fTmpWidth / fTmpHeight;
            if (fScaleForWdH > fTmpScale) {
                tTop -= fTmpWidth * (1.0f / fScaleForWdH) - fTmpHeight;
            } else if (fScaleForWdH < fTmpScale) {
                tRight += fTmpHeight * fScaleForWdH - fTmpWidth;
            }
        }

        if ((tRight > dst.right)
                || (tRight < tLeft + rectFAreaSzie)
                || (tTop > tBottom - rectFAreaSzie)
                || (tTop < dst.top)) {
            if (tRight > dst.right) {
                tRight = dst.right;
            }
            if (tTop < dst.top) {
                tTop = dst.top;
            }
            if (tRight < tLeft + rectFAreaSzie) {
                tRight = tLeft + rectFAreaSzie;
            }
            if (tTop > tBottom - rectFAreaSzie) {
                tTop = tBottom - rectFAreaSzie;
            }
        }
        ChooseArea.set(tLeft, tTop, tRight, tBottom);
        setPressRecLoc();
    }

    /**
     * 处理点下右下角后右下角位置
     */
    private void pressRB(int x, int y) {
        // Same scheme with the right and bottom edges moving; only those two edges are adjusted
        // for ratio and clamping.
        float tLeft = ChooseArea.left;
        float tRight = ChooseArea.right + x;
        float tTop = ChooseArea.top;
        float tBottom = ChooseArea.bottom + y;

        //固定尺寸
        if (bCropAreaFixed) {
            float fTmpHeight = tBottom - tTop;
            float fTmpWidth = tRight - tLeft;
            float fTmpScale = fTmpWidth / fTmpHeight;
            if (fScaleForWdH > fTmpScale) {
                tBottom += fTmpWidth * (1.0f / fScaleForWdH) - fTmpHeight;
            } else if (fScaleForWdH < fTmpScale) {
                tRight += fTmpHeight * fScaleForWdH - fTmpWidth;
            }
        }

        if ((tRight > dst.right)
                || (tRight < tLeft + rectFAreaSzie)
                || (tBottom > dst.bottom)
                || (tBottom < tTop + rectFAreaSzie)) {
            if (tRight > dst.right) {
                tRight = dst.right;
            }
            if (tBottom > dst.bottom) {
                tBottom = dst.bottom;
            }
            if (tRight < tLeft + rectFAreaSzie) {
                tRight = tLeft + rectFAreaSzie;
            }
            if (tBottom < tTop + rectFAreaSzie) {
                tBottom = tTop + rectFAreaSzie;
            }
        }
        ChooseArea.set(tLeft, tTop, tRight, tBottom);
        setPressRecLoc();
    }

    /**
     * 处理ChooseArea的移动
     */
    private void moveChooseArea(int x, int y) {
        // A move that would cross an edge snaps the box flush to that edge at its current size and
        // drops this event's move on the other axis. For example, with dst.left 20, a box at 30
        // moved by -15 lands at 20.
        if ((ChooseArea.left + x < dst.left) || (ChooseArea.right + x > dst.right)
                || (ChooseArea.top + y < dst.top) || (ChooseArea.bottom + y > dst.bottom)) {
            if (ChooseArea.left + x < dst.left) {
                ChooseArea.set(dst.left, ChooseArea.top, ChooseArea.right + dst.left - ChooseArea.left, ChooseArea.bottom);
            }
            if (ChooseArea.right + x > dst.right) {
                ChooseArea.set(ChooseArea.left + dst.right - ChooseArea.right, ChooseArea.top, dst.right, ChooseArea.bottom);
            }
            if (ChooseArea.top + y < dst.top) {
                ChooseArea.set(ChooseArea.left, dst.top, ChooseArea.right, ChooseArea.bottom + dst.top - ChooseArea.top);
            }
            if (ChooseArea.bottom + y > dst.bottom) {
                ChooseArea.set(ChooseArea.left, ChooseArea.top + dst.bottom - ChooseArea.bottom, ChooseArea.right, dst.bottom);
            }
            setPressRecLoc();
            mPaint.setColor(Color.GREEN);
            invalidate();
            return;
        } else {
            ChooseArea.set(ChooseArea.left + x, ChooseArea.top + y, ChooseArea.right + x, ChooseArea.bottom + y);
            setPressRecLoc();
            mPaint.setColor(Color.GREEN);
            invalidate();
        }
    }

    /**
     * 重新设置四个角的位置
     */
    private void setPressRecLoc() {
        // Each handle sits inside ChooseArea's corner, so the handles follow every move or resize
        // that calls this.
        recLT.set(ChooseArea.left,
                ChooseArea.top,
                ChooseArea.left + rectFCornerSize,
                ChooseArea.top + rectFCornerSize);
        recLB.set(ChooseArea.left,
                ChooseArea.bottom - rectFCornerSize,
                ChooseArea.left + rectFCornerSize,
                ChooseArea.bottom);
        recRT.set(ChooseArea.right - rectFCornerSize,
                ChooseArea.top,
                ChooseArea.right,
                ChooseArea.top + rectFCornerSize);
        recRB.set(ChooseArea.right - rectFCornerSize,
                ChooseArea.bottom - rectFCornerSize,
                ChooseArea.right,
                ChooseArea.bottom);
    }

    /**
     * 判断点击的位置是否在ChooseArea的主要位置上
     */
    private boolean judgeLocation(float x, float y) {
        // True only strictly inside the box inset by the handle size; touches on the border band
        // fall through to the corner test.
        float tTop = getChooseArea().top;
        float tBottom = getChooseArea().bottom;
        float tLeft = getChooseArea().left;
        float tRight = getChooseArea().right;

        return (x > tLeft + rectFCornerSize
                && x < tRight - rectFCornerSize
                && y > tTop + rectFCornerSize
                && y < tBottom - rectFCornerSize);
    }

    //回调接口
    public interface drawOverCallBack {
        /**
         * Invoked by onDraw after each completed draw.
         */
        void overCallBack();
    }
}
