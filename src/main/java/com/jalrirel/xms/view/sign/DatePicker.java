package com.jalrirel.xms.view.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * One month's calendar, drawn in 8 equal rows: the "yyyy年M月" title, the week days (Sunday
 * first) and up to 6 weeks of days. Days listed in DPCManager get the DPDecor background under
 * their number.
 */
public class DatePicker extends LinearLayout {

    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint decorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect cell = new Rect();
    private int year;
    private int month; // 1~12
    private DPDecor decor;
    private boolean todayDisplay = true;
    private boolean isSelChangeColor;
    private int selChangeColor;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setTextAlign(Paint.Align.CENTER);
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH) + 1;
    }

    public void setDate(int year, int month) {
        this.year = year;
        this.month = month;
        invalidate();
    }

    /**
     * Days cannot be picked in this calendar; the app passes DPMode.NONE.
     */
    public void setMode(DPMode mode) {
    }

    /**
     * Festival, holiday and deferred (调休) marks need calendar data this view does not have;
     * the app turns them all off.
     */
    public void setFestivalDisplay(boolean display) {
    }

    public void setHolidayDisplay(boolean display) {
    }

    public void setDeferredDisplay(boolean display) {
    }

    /**
     * The view shows only the month given to setDate; the app turns scrolling off.
     */
    public void setIsScroll(boolean isScroll) {
    }

    /**
     * Whether today's number is drawn in red.
     */
    public void setTodayDisplay(boolean display) {
        todayDisplay = display;
        invalidate();
    }

    /**
     * When on, the numbers of decorated days are drawn in color.
     */
    public void setIsSelChangeColor(boolean isSelChangeColor, int color) {
        this.isSelChangeColor = isSelChangeColor;
        selChangeColor = color;
        invalidate();
    }

    public void setDPDecor(DPDecor decor) {
        this.decor = decor;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度没有给定时每格取正方形
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(widthMeasureSpec) * 8 / 7, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int cellW = getWidth() / 7;
        int rowH = getHeight() / 8;

        paint.setTextSize(rowH * 0.45f);
        paint.setColor(0xFF333333);
        drawText(canvas, year + "年" + month + "月", getWidth() / 2f, rowH / 2f);
        paint.setTextSize(rowH * 0.35f);
        paint.setColor(0xFF999999);
        for (int i = 0; i < 7; i++) {
            drawText(canvas, WEEK[i], cellW * i + cellW / 2f, rowH * 1.5f);
        }

        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        int first = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) == month - 1
                ? now.get(Calendar.DAY_OF_MONTH) : 0;
        DPCManager manager = DPCManager.getInstance();
        for (int day = 1; day <= days; day++) {
            int index = first + day - 1;
            int left = index % 7 * cellW;
            int top = (2 + index / 7) * rowH;
            cell.set(left, top, left + cellW, top + rowH);
            boolean decorated = manager.isDecorated(year, month, day);
            if (decorated && decor != null) {
                decor.drawDecorBG(canvas, cell, decorPaint);
            }
            if (decorated && isSelChangeColor) {
                paint.setColor(selChangeColor);
            } else if (todayDisplay && day == today) {
                paint.setColor(0xFFFF5A5A);
            } else {
                paint.setColor(0xFF333333);
            }
            drawText(canvas, String.valueOf(day), cell.exactCenterX(), cell.exactCenterY());
        }
    }

    /**
     * Draws text centred on (x, y).
     */
    private void drawText(Canvas canvas, String text, float x, float y) {
        canvas.drawText(text, x, y - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
