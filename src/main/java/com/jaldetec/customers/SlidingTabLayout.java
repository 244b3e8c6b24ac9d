/*
 * Builds one tab TextView per adapter page inside a private LinearLayout strip and keeps it in
 * step with the pager in both directions. Tapping a tab sets the pager's item, and a page change
 * selects the tab and scrolls it into view. The strip draws the underline itself in onDraw, under
 * whichever child index it last selected, in the colour the colorizer gives, or white when there
 * is none.
 */
package com.jaldetec.customers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontally scrolling strip with one tab per page of a ViewPager, labelled with the adapter's
 * page titles; a tab tap selects its page and the selected tab is underlined in the colour the
 * TabColorizer gives for its position.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the view's width, so that evenly distributed tabs fill
        // the whole row.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Read only while setViewPager builds the tabs, so call it before setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * The pager must already have its adapter. Calling this again removes the old tabs and builds
     * new ones from the current adapter.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        tabStrip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.DKGRAY);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            // Padding is 16dp on the sides and 14dp at top and bottom. At density 2.0 that is 32
            // px and 28 px.
            tab.setPadding((int) (16 * density), (int) (14 * density), (int) (16 * density), (int) (14 * density));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 gives every tab an equal share of the row; otherwise each
            // tab is as wide as its text.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tabStrip.addView(tab, params);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabStrip.select(position);
                View tab = tabStrip.getChildAt(position);
                if (tab != null) {
                    // Scrolls so that the selected tab's left edge sits at the left of the visible
                    // area.
                    smoothScrollTo(tab.getLeft(), 0);
                }
            }
        });
        // Marks the pager's current page, since no page change has fired yet.
        tabStrip.select(pager.getCurrentItem());
    }

    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private TabColorizer colorizer;
        private int selected;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this line the underline is never
            // drawn.
            setWillNotDraw(false);
        }

        void select(int position) {
            selected = position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selected);
            // An index with no child, as with an empty adapter, draws nothing.
            if (tab == null) {
                return;
            }
            paint.setColor(colorizer != null ? colorizer.getIndicatorColor(selected) : Color.WHITE);
            // The underline is 3dp thick along the strip's bottom edge, 6 px at density 2.0, and
            // spans the tab's left to right edges.
            int thickness = (int) (3 * getResources().getDisplayMetrics().density);
            canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), paint);
        }
    }
}
