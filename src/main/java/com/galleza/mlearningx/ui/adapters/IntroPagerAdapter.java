/*
 * Supplies the intro pager with six full-screen guide images on a white background, one new
 * ImageView per page. The color strings are parsed once while the list is built in the
 * constructor. The scale type follows the screen orientation at the moment each page is created.
 */
package com.galleza.mlearningx.ui.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.utils.ColorUtils;
import com.galleza.mlearningx.utils.WindowUtils;

import java.util.ArrayList;
import java.util.List;

public class IntroPagerAdapter extends ViewPagerAdapter {

    private final List<IntroItem> items;

    public IntroPagerAdapter() {
        items = initIntro();
    }

    private static ArrayList<IntroItem> initIntro() {
        // Six entries are added, so getCount reports 6 and pages are numbered 0 to 5.
        ArrayList<IntroItem> arrayList = new ArrayList<>(5);
        arrayList.add(new IntroItem(R.drawable.beginner_guide_img01, "#ffffff"));
        arrayList.add(new IntroItem(R.drawable.beginner_guide_img02, "#ffffff"));
        arrayList.add(new IntroItem(R.drawable.beginner_guide_img03, "#ffffff"));
        arrayList.add(new IntroItem(R.drawable.beginner_guide_img04, "#ffffff"));
        arrayList.add(new IntroItem(R.drawable.beginner_guide_img05, "#ffffff"));
        arrayList.add(new IntroItem(R.drawable.beginner_guide_img06, "#ffffff"));
        return arrayList;
    }

    @Override
    public View getView(int position, ViewPager pager) {
        IntroItem item = items.get(position);
        ImageView image = new ImageView(pager.getContext());

        image.setImageResource(item.resId);

        image.setBackgroundColor(item.color);
        // In portrait the image fills the page and may be cropped; in landscape it is shown whole,
        // with the background color filling the rest.
        image.setScaleType(WindowUtils.isPortrait() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // The position tag lets code that holds the pager find the view belonging to a page.
        image.setTag(position);

        return image;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    private static final class IntroItem {

        final int resId;
        final int color;

        IntroItem(int resId, String color) {
            this.resId = resId;
            // Parsing here means getView only reads the already converted int.
            this.color = ColorUtils.parseColor(color);
        }
    }
}
