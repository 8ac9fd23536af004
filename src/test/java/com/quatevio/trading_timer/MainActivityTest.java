/*
 * Robolectric checks of the main screen as it first appears: the pager opens on the Timer page
 * showing the default session 09:15 AM to 03:30 PM, a 3-minute interval and the Chime sound, and
 * the tab strip and pager follow each other in both directions. Each check gets a fresh activity
 * built and idled in setUp.
 */
package com.quatevio.trading_timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets posted work settle so views and fragments exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensOnTimerTabWithDefaults() {
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("09:15 AM", text(R.id.startTimeText));
        assertEquals("03:30 PM", text(R.id.endTimeText));
        assertEquals("3 Minutes", text(R.id.intervalText));
        assertEquals("Chime", text(R.id.ringtoneText));
        assertEquals("start", text(R.id.timerButton));
    }

    @Test
    public void tabsAndPagesFollowEachOther() {
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        assertEquals(3, tabLayout.getTabCount());
        assertEquals("More", tabLayout.getTabAt(2).getText());

        // Selecting tab 2 must move the pager to page 2; moving the pager to page 1 must then
        // select tab 1.
        tabLayout.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, viewPager.getCurrentItem());
        assertTrue(shownPage() instanceof MoreFragment);

        viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tabLayout.getSelectedTabPosition());
        assertTrue(shownPage() instanceof SettingsFragment);
    }

    /**
     * Returns the first fragment whose user-visible hint is true, or null if none; the checks rely
     * on the pager setting that hint for the page on screen.
     */
    private Fragment shownPage() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) return fragment;
        }
        return null;
    }
}
