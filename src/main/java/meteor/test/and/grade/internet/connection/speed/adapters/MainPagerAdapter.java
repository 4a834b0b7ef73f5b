/*
 * Supplies the three main pages (speed test, dashboard and history) to a ViewPager. Each fragment
 * is built on demand and told its page index, and the tab titles come from string resources.
 */
package meteor.test.and.grade.internet.connection.speed.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.fragments.DashboardFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.HistoryFragment;
import meteor.test.and.grade.internet.connection.speed.fragments.SpeedtestFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Built when the adapter is constructed, which needs Application to have stored its instance
     * already; the order matches the cases in getItem.
     */
    private String[] titles = new String[]{Application.getAppContext().getString(R.string.speedtest), Application.getAppContext().getString(R.string.dashboard), Application.getAppContext().getString(R.string.history)};

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return SpeedtestFragment.newInstance(position);
            case 1:
                return DashboardFragment.newInstance(position);
            case 2:
                return HistoryFragment.newInstance(position);
            default:
                // Any other index falls back to a speed-test page created with index 0.
                return SpeedtestFragment.newInstance(0);
        }
    }

    @Override
    public int getCount() {
        // Must stay in step with the titles array and the cases above; a larger count would index
        // past the titles.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // There is no bounds check here; positions come from the pager, which keeps them below
        // getCount.
        return this.titles[position];
    }
}
