package com.welreria.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import com.telvero.utilslib.Log;

import java.lang.reflect.Field;

/**
 * ViewPager whose page-change scroll duration can be scaled.
 */
public class SlowPager extends ViewPager {

    private ScrollerCustomDuration mScroller = null;

    public SlowPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    /**
     * Override the Scroller instance with our own class so we can change the
     * duration
     */
    private void postInitViewPager() {
        try {

            // Reflection on ViewPager's private mScroller and sInterpolator. On any failure, the
            // error is logged, the stock scroller stays and mScroller remains null.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            mScroller = new ScrollerCustomDuration(getContext(),
                                                   (Interpolator) interpolator.get(null));

            scroller.set(this, mScroller);
        } catch (Exception e) {
            Log.e("SlowPager", e.getMessage());
        }

    }

    /**
     * Set the factor by which the duration will change
     * @param scrollFactor factor applied to the scroll duration
     */
    public void setScrollDurationFactor(double scrollFactor)
    {
        // Requires postInitViewPager to have succeeded; otherwise mScroller is null here.
        mScroller.setScrollDurationFactor(scrollFactor);
    }
}
