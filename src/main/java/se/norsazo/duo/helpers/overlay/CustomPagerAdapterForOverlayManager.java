/*
 * Feeds a pager with fragments that the caller builds, holding its own copy of the list. Later
 * changes to the caller's list have no effect until setData is called again. Only the visible page
 * is resumed. clearConnections empties the list and releases the context.
 */
package se.norsazo.duo.helpers.overlay;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of an overlay set: one fragment per screen, in the set's order.
 */
public class CustomPagerAdapterForOverlayManager extends FragmentPagerAdapter {
    private final List<Fragment> mPages = new ArrayList<>();
    private Context mContext;

    public CustomPagerAdapterForOverlayManager(FragmentManager fm, Context context) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps off-screen pages at most started, so only
        // the visible page reaches the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
    }

    public void setData(List<Fragment> pages) {
        mPages.clear();
        mPages.addAll(pages);
        // notifyDataSetChanged tells the pager that the count and pages changed, so it asks
        // getCount and getItem again.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    /**
     * Lets go of the pages and the context when the overlay closes.
     */
    public void clearConnections() {
        mPages.clear();
        mContext = null;
    }
}
