package audiorec.com.gui.main;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import audiorec.com.gui.playback.ui.fragment.PlayerFragment;
import audiorec.com.gui.recorder.RecorderFragment;

import java.util.ArrayList;

/**
 * Fixed two-page adapter: position 0 is the recorder, position 1 is the player.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments = new ArrayList<>();

    MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Entries are appended in instantiation order, and getCachedFragment reads them back by
        // that order.
        fragments.add(fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new RecorderFragment();
            case 1:
                return new PlayerFragment();
        }
        // Only reachable for positions other than 0 and 1, which getCount never reports.
        return null;
    }

    Fragment getCachedFragment(int position) {
        // Returns null until a fragment has been cached at that index.
        if (fragments != null && position < fragments.size()) {
            return fragments.get(position);
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing by position shifts every later cached entry down by one.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
            case 1:
                // Both pages deliberately show no title.
                return "";
        }
        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
