package com.galleza.mlearningx.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Adapter in which each page object is the page View itself. Subclasses only supply views.
 */
public abstract class ViewPagerAdapter extends PagerAdapter {

    /**
     * This should return View to be navigated.
     *
     * @param position the page position in the viewpager
     * @param parent   the parent ViewGroup that is used for inflation.
     * @return View corresponding to the provided position.
     */
    public abstract View getView(int position, ViewPager parent);

    /*
     * Default implementation
     */

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Only works inside a ViewPager, because the container is cast.
        ViewPager parent = (ViewPager) container;
        View view = getView(position, parent);
        parent.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so identity is enough.
        return view == object;
    }
}
