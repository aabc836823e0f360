/*
 * Wraps a BaseAdapter as the pager's PagerAdapter and runs a self-rescheduling runnable that
 * advances one page per interval. Paging wraps from the last page to the first. play and stop
 * control the runnable through this view's message queue, and playing records which state was set
 * last.
 */
package com.jalrirel.xms.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Advert banner: pages come from a plain BaseAdapter, and play turns the pages automatically,
 * going back to the first page after the last.
 */
public class ADViewPager extends ViewPager {

    private int interval;
    private boolean playing;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // Wraps around with the modulo: with 3 pages, page 2 moves on to page 0.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            // Reschedules itself even when there is only one page or no adapter, so play keeps
            // running until stop.
            postDelayed(this, interval);
        }
    };

    public ADViewPager(Context context) {
        super(context);
    }

    public ADViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each page is the adapter's getView for that position.
     */
    public void setAdapter(final BaseAdapter adapter) {
        // This is an overload, not an override: a PagerAdapter given directly still goes to
        // ViewPager's own setAdapter.
        super.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // No convertView is passed, so each page is built fresh by the adapter.
                View view = adapter.getView(position, null, container);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    /**
     * Turns to the next page every intervalMs until stop.
     */
    public void play(int intervalMs) {
        // Removes any pending run first, so repeated play calls never leave two timers running.
        stop();
        interval = intervalMs;
        playing = true;
        postDelayed(nextPage, intervalMs);
    }

    public void stop() {
        playing = false;
        removeCallbacks(nextPage);
    }

    public boolean isPlaying() {
        return playing;
    }
}
