/*
 * Supplies a fixed two-page pager: page 0 is a new RecorderFragment and page 1 a new
 * PlayerFragment, both with empty titles. As the pager attaches each page, the fragment it
 * actually uses is stored in a position-indexed array, and the slot is cleared when the page is
 * destroyed. getCachedFragment therefore returns the attached fragment for a page, or null while
 * that page is not attached.
 */
package audiorec.com.gui.main;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import audiorec.com.gui.playback.ui.fragment.PlayerFragment;
import audiorec.com.gui.recorder.RecorderFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    // One slot per page, indexed by position.
    private Fragment[] fragments = new Fragment[2];

    MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment the manager already holds instead of calling
        // getItem, so the cache stores this returned instance, which is the one on screen.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Kept at its page's position, whichever page the pager instantiates first.
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        // The superclass calls this only when no fragment exists yet for the position. Positions
        // other than 0 and 1 fall through to null.
        switch (position) {
            case 0:
                return new RecorderFragment();
            case 1:
                return new PlayerFragment();
        }
        return null;
    }

    /**
     * Returns null for a position at or past the array length. It also returns null while the page
     * is detached, because destroyItem has emptied its slot.
     */
    Fragment getCachedFragment(int position) {
        if (fragments != null && position < fragments.length) {
            return fragments[position];
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only this page's slot is emptied; the other page keeps its position.
        fragments[position] = null;
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Both pages have an empty title string. Any other position defers to the superclass.
        switch (position) {
            case 0:
            case 1:
                return "";
        }
        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        // Must stay equal to the fragments array size and to the cases handled in getItem.
        return 2;
    }
}
