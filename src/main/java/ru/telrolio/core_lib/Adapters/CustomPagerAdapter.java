package ru.telrolio.core_lib.Adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages a list of ready views in a ViewPager. The list is shared with the caller, so views added to
 * or removed from it show after notifyDataSetChanged. titles, when set, names the pages by index.
 */
public class CustomPagerAdapter extends PagerAdapter {
    private final List<View> views;
    public List<String> titles;

    public CustomPagerAdapter(List<View> views) {
        this.views = views;
    }

    /**
     * The view of page position, or null when the list has no page at that index.
     */
    public View getItemView(int position) {
        if (position < 0 || position >= views.size())
            return null;
        return views.get(position);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View v = views.get(position);
        if (v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * A view no longer in the list is dropped; the others move to their new index.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        int i = views.indexOf(object);
        return i < 0 ? POSITION_NONE : i;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (titles != null && position >= 0 && position < titles.size())
            return titles.get(position);
        return null;
    }
}
