/*
 * Keeps only the page titles and chooses each page's fragment from its title. The match title
 * gives MatchFragment, the game title gives GameFragment, and any other title, such as rank, gives
 * ResultFragment. Titles are compared against string resources through the stored context.
 */
package org.garlevel.tournament.activity.event.match;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.R;

/**
 * Adapter for {@link android.support.v4.view.ViewPager}.
 *
 */
public class EventPagerAdapter extends FragmentPagerAdapter {

    private List<String> titles = new ArrayList<String>();
    /**
     * Offset added to every item ID; it is changed only by notifyChangeInPosition.
     */
    private long baseId = 0;
    private Context context;

    public EventPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    public void addFragment(String title) {
        titles.add(title);
    }
    public void addFragment(int index, String title) {
        titles.add(index, title);
    }
    public void removeFragment(int index) {
        titles.remove(index);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        String title = titles.get(position);
        return title.equals(context.getString(R.string.fragment_match)) ?
                new MatchFragment() :
                        title.equals(context.getString(R.string.fragment_game)) ?
                                new GameFragment() :
                                new ResultFragment();
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as gone, so notifyDataSetChanged makes the pager rebuild all
        // pages.
        return POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        return baseId + position;
    }

    // A call to notifyDataSetChanged() doesn't change the object's ID, and the ViewPager uses the ID (returned by getItemId()) to determine whether the object exists or not.
    public void notifyChangeInPosition(int n) {
        // Example: after inserting the game page the count is 3, and with n = 1 baseId grows from
        // 0 to 4. The IDs 0,1,2 become 4,5,6, so no new ID collides with an old one.
        baseId += getCount() + n;
    }
}
