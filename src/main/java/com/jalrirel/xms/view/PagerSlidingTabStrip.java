/*
 * Builds one TextView tab per adapter page inside a LinearLayout held by this horizontal scroller,
 * and draws the full-width underline, the moving indicator and the dividers between tabs itself.
 * setViewPager fills the tabs and registers a page listener. Scrolling updates currentPosition and
 * currentOffset, which onDraw turns into the indicator's span, and selection recolours the tabs
 * through updateTabStyles. Style setters only store values and restyle or redraw, so values set
 * before setViewPager are applied once the tabs exist.
 */
package com.jalrirel.xms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrirel.xms.tools.DensityTool;

/**
 * Row of tabs for a ViewPager, one per page titled by the adapter's getPageTitle. Clicking a tab
 * shows its page; an indicator under the tabs follows the pager as it scrolls. The setters may
 * be called before or after setViewPager.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The only child of the scroll view; it holds the tabs in page order.
     */
    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint();
    private ViewPager pager;

    // 指示条当前位置：页面 currentPosition 向下一页滑过 currentOffset（0~1）
    private int currentPosition;
    private float currentOffset;
    /**
     * Page whose tab gets selectedTextColor; it changes on selection, not during a drag.
     */
    private int selectedPosition;

    /**
     * When true, tabs share the width equally with no side padding.
     */
    private boolean shouldExpand;
    private int dividerColor = 0x1A000000;
    private int underlineColor = 0x1A000000;
    private int underlineHeight;
    private int indicatorHeight;
    private int indicatorColor = 0xFF666666;
    private int textSize;
    private int textColor = 0xFF666666;
    private int selectedTextColor = 0xFF666666;
    private int tabBackground;
    /**
     * Side padding of each tab when not expanded; it also sets how far left of the current tab the
     * strip scrolls.
     */
    private final int tabPadding;
    /**
     * Gap left above and below each divider line.
     */
    private final int dividerPadding;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes the container at least as wide as the strip, so expanded tabs can spread across
        // it.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default, and the indicator and dividers are drawn there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        underlineHeight = DensityTool.dipTopx(context, 2);
        indicatorHeight = DensityTool.dipTopx(context, 3);
        // Stored in pixels and applied with COMPLEX_UNIT_PX in updateTabStyles.
        textSize = DensityTool.dipTopx(context, 14);
        tabPadding = DensityTool.dipTopx(context, 24);
        dividerPadding = DensityTool.dipTopx(context, 12);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        // Both start at the pager's current page, so the indicator and the highlight agree before
        // any scroll event.
        currentPosition = selectedPosition = pager.getCurrentItem();
        tabsContainer.removeAllViews();
        // The pager must already have an adapter. Tabs are built once here, so pages added later
        // get a tab only when setViewPager is called again.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is a per-tab copy of the loop index, so each click opens its own
                    // page.
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentOffset = positionOffset;
                View tab = tabsContainer.getChildAt(position);
                if (tab != null) {
                    // Keeps the tab being left in view: at left 300 px, width 100 px, offset 0.5
                    // and a tabPadding of 48 px, this scrolls to 350 - 96 = 254 px.
                    scrollTo((int) (tab.getLeft() + positionOffset * tab.getWidth()) - tabPadding * 2, 0);
                }
                // Redraws so the indicator follows the offset on every scroll step.
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                selectedPosition = position;
                updateTabStyles();
            }
        });
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            // A width of 0 with weight 1 gives expanded tabs equal shares; otherwise each tab is
            // as wide as its text plus padding.
            tab.setLayoutParams(shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            tab.setPadding(shouldExpand ? 0 : tabPadding, 0, shouldExpand ? 0 : tabPadding, 0);
            tab.setBackgroundResource(tabBackground);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Only the selected tab gets selectedTextColor; every other tab uses textColor.
            tab.setTextColor(i == selectedPosition ? selectedTextColor : textColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        if (count == 0) {
            return;
        }
        int height = getHeight();
        // Math.min keeps the index inside the current tabs if currentPosition points past the last
        // one.
        View tab = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
        float left = tab.getLeft();
        float right = tab.getRight();
        // Between pages, the indicator slides from the current tab toward the next; the last tab
        // has no next one.
        if (currentOffset > 0 && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            // Each edge moves by the offset's share of the distance: with tab 1 at 200-300, tab 2
            // at 300-450 and an offset of 0.25, the indicator spans 225-337.5.
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        paint.setColor(underlineColor);
        // The underline spans the whole tab row, not just the visible part.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
        paint.setColor(dividerColor);
        // count - 1 dividers, one at the right edge of every tab except the last.
        for (int i = 0; i < count - 1; i++) {
            float x = tabsContainer.getChildAt(i).getRight();
            canvas.drawLine(x, dividerPadding, x, height - dividerPadding, paint);
        }
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        // Takes effect at once on existing tabs, or at setViewPager if no tabs exist yet.
        updateTabStyles();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        underlineHeight = px;
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setTextSize(int px) {
        textSize = px;
        updateTabStyles();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        updateTabStyles();
    }

    public void setTabBackground(int resId) {
        tabBackground = resId;
        updateTabStyles();
    }
}
