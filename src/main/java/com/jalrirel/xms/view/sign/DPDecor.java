package com.jalrirel.xms.view.sign;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the background of a decorated day in the DatePicker (see DPCManager.setDecorBG). The
 * default draws nothing.
 */
public class DPDecor {

    public void drawDecorBG(Canvas canvas, Rect rect, Paint paint) {
    }
}
