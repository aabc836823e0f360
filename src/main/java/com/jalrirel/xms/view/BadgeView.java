package com.jalrirel.xms.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrirel.xms.tools.DensityTool;

/**
 * Small red unread counter drawn over the top-right corner of a target view. The target is moved
 * into a FrameLayout (taking over its place and layout params) the first time it is targeted.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(DensityTool.dipTopx(context, 9));
        setBackground(bg);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setMinWidth(DensityTool.dipTopx(context, 18));
        setMinHeight(DensityTool.dipTopx(context, 18));
        int pad = DensityTool.dipTopx(context, 4);
        setPadding(pad, 0, pad, 0);
    }

    public void setBadgeCount(int count) {
        setText(String.valueOf(count));
    }

    public void setTargetView(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (getParent() == parent) {
            return;
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (!(parent instanceof BadgeFrame)) {
            BadgeFrame frame = new BadgeFrame(getContext());
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            int index = parent.indexOfChild(target);
            parent.removeView(target);
            parent.addView(frame, index, lp);
            frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            parent = frame;
        }
        parent.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    /**
     * The wrapper put around a target, so a target is never wrapped twice.
     */
    private static class BadgeFrame extends FrameLayout {
        BadgeFrame(Context context) {
            super(context);
        }
    }
}
