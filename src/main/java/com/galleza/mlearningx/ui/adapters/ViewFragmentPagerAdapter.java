/*
 * Keeps an ordered list of titled fragments for a FragmentPagerAdapter and carries their
 * fragment-manager tags across instance-state saves, so that pages added again can reuse fragments
 * the manager already restored. addFragment appends each page at the next index. instantiateItem
 * records the tag the manager gave each position. onSaveInstanceState writes a "position:title"
 * list plus one tag per title key, and onRestoreInstanceState reads them back into mState. Restore
 * must run before the pages are added again, because addFragment and getItem look up tags in
 * mState by title, and saving empties mState.
 */
package com.galleza.mlearningx.ui.adapters;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galleza.mlearningx.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ViewFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Pages keyed by position 0..n-1 in insertion order; the size of this array is the page count.
     */
    private final SparseArray<Fragment> mFragments = new SparseArray<>();
    /**
     * Fragment tags by position, filled when pages are instantiated or restored; its keys decide
     * which pages are written on save.
     */
    private final SparseArray<String> mTags = new SparseArray<>();
    private final FragmentManager mFragmentManager;
    private final List<CharSequence> mTitles = new ArrayList<>();

    /**
     * Saved tags keyed by makeTagName(title), filled only by onRestoreInstanceState and emptied by
     * onSaveInstanceState.
     */
    private Bundle mState = new Bundle();

    public ViewFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        this.mFragmentManager = fm;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fg = mFragments.get(position);

        // When no fragment is stored at this position, falls back to the one the manager holds
        // under the tag saved for this page's title; the result is null if neither exists.
        if (fg == null) {
            String tag = mState.getString(makeTagName(position));
            if (!TextUtils.isEmpty(tag))
                fg = mFragmentManager.findFragmentByTag(tag);
        }
        return fg;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The tag of the returned fragment is what the manager uses to find it again, so it is
        // recorded per position for onSaveInstanceState.
        Object instantiateItem = super.instantiateItem(container, position);
        Fragment fragment = (Fragment) instantiateItem;
        String tag = fragment.getTag();
        mTags.put(position, tag);
        return instantiateItem;
    }

    public void addFragment(CharSequence title, Fragment fragment) {
        // Titles and fragments are appended together, so a title's index equals its fragment's
        // position.
        mTitles.add(title);

        // restore
        String tag = mState.getString(makeTagName(title));
        // When a tag was saved for this title and the manager still has that fragment, it replaces
        // the new instance, so only one fragment is kept for the page.
        if (!TextUtils.isEmpty(tag)) {
            Fragment tFragment = mFragmentManager.findFragmentByTag(tag);
            if (tFragment != null) {
                fragment = tFragment;
            }
        }

        mFragments.put(mFragments.size(), fragment);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Clearing first means a null or empty bundle leaves no stale tags behind.
        mState.clear();
        if (savedInstanceState == null) {
            return;
        }

        try {
            // 1. read saved values
            String values = savedInstanceState.getString("values", "");
            if (StringUtils.isNullOrEmpty(values)) {
                return;
            }

            // 2. compare with previous view pages
            String[] arrValues = values.split(";"); // position:title
            for (int i = 0; i < arrValues.length; i++) {
                // A limit of 2 keeps colons inside the title, e.g. "1:Tab:A" gives position 1 and
                // title "Tab:A".
                String[] data = arrValues[i].split(":", 2);
                // A non-numeric position, or an entry with no colon so that data[1] does not
                // exist, throws into the catch below.
                int position = Integer.parseInt(data[0]);
                String tagName = makeTagName(data[1]);

                String tag = savedInstanceState.getString(tagName); // ViewFragmentPagerAdapter:title
                if (!StringUtils.isNotBlank(tag)) {
                    continue; // Tag is not found
                }
                // 3. save found tags
                mState.putString(tagName, tag);
                mTags.put(position, tag);
            }
        } catch (Exception e) {
            // Any failure while parsing drops the restored tags and also the titles and fragments
            // already added.
            Timber.e(e);
            mState.clear();
            mTitles.clear(); // Break restore
            mTags.clear();
            mFragments.clear();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // 1. store indexes and titles
        StringBuilder builder = new StringBuilder(); // position:title;position:title;
        // For tags at positions 0 and 1 with titles "Home" and "News", this builds
        // "0:Home;1:News".
        for (int i = 0; i < mTags.size(); i++) {
            if (builder.length() > 0) builder.append(";");
            int position = mTags.keyAt(i);
            if (position < mTitles.size()) {
                CharSequence title = mTitles.get(position);
                builder.append(position).append(":").append(title);
            }
        }
        outState.putString("values", builder.toString());

        // 2. map titles to tags
        for (int i = 0; i < mTags.size(); i++) {
            int position = mTags.keyAt(i);
            String tag = mTags.get(position);
            // The key comes from the title at this position, which is the same key that restore
            // and addFragment look up.
            outState.putString(makeTagName(position), tag); // ViewFragmentPagerAdapter:title
        }
        // 3. mark tags for clear
        mState.clear();
    }

    private String makeTagName(int position) {
        return makeTagName(mTitles.get(position));
    }

    private String makeTagName(CharSequence title) {
        // The key is the full class name, a colon and the title, so two pages with the same title
        // share one key.
        return ViewFragmentPagerAdapter.class.getName() + ":" + title;
    }
}
