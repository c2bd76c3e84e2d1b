/*
 * Checks that recent items are kept in shared preferences and that they survive a round trip
 * through JSON. The first test records eight stop visits with SharedPreferenceHelper.putRecentItem
 * and reads them back with getRecentItems, checking order, count and timestamps. The second test
 * turns a route item and a stop item into a JSON string with toJsonStringFromList, rebuilds them
 * with buildListFromJson, and compares the printed form of each.
 */
package com.dorlavex.core.models;

import android.content.Context;

import com.dorlavex.core.AppTest;
import com.dorlavex.core.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class RecentItemTest extends AppTest {

    /** As the stop screen records itself. */
    private static RecentItem stopSeenAt(String stopTag, long time) {
        // The item is built through setAsStopItem with the title "Stop <tag>" and the colour -256,
        // so the item depends only on the tag and the time.
        SavedItem item = new SavedItem();
        item.setAsStopItem(stopTag, "Stop " + stopTag, -256);
        return new RecentItem(item, time);
    }

    @Test
    public void recentsKeepTheFiveNewestNewestFirstEachOnce() {
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 1; i <= 7; i++) {
            // Tags run "1001" to "1007" with times 1000 to 7000 ms, so i = 3 records stop 1003 at
            // 3000.
            SharedPreferenceHelper.putRecentItem(context, stopSeenAt("100" + i, i * 1000L));
        }
        // opening one again moves it to the front
        SharedPreferenceHelper.putRecentItem(context, stopSeenAt("1005", 8000L));

        List<String> stops = new ArrayList<String>();
        List<Long> times = new ArrayList<Long>();
        for (RecentItem recent : SharedPreferenceHelper.getRecentItems(context)) {
            stops.add(recent.mSavedItem.stopTag);
            times.add(recent.mTimestampInMilli);
        }
        // After seven visits the newest five are 1007, 1006, 1005, 1004, 1003. Visiting 1005 again
        // drops its old entry and puts it first, so the list stays at five.
        assertEquals(Arrays.asList("1005", "1007", "1006", "1004", "1003"), stops);
        // The 5000 ms entry for 1005 is gone, and only its new 8000 ms time remains.
        assertEquals(Arrays.asList(8000L, 7000L, 6000L, 4000L, 3000L), times);
    }

    @Test
    public void recentItemsComeBackFromTheirJson() throws Exception {
        SavedItem route = new SavedItem();
        route.setAsRouteItem("B63", "B63_S", "1040", "B63 5th Av at 5th Av/9 St", 0xFF00FF00);
        List<RecentItem> back = RecentItem.buildListFromJson(RecentItem.toJsonStringFromList(
                Arrays.asList(new RecentItem(route, 1715004000123L), stopSeenAt("1008", 1715004060456L))));

        assertEquals(2, back.size());
        // Items are compared through toString, so the millisecond timestamp and the item fields
        // must come back unchanged and in list order.
        assertEquals(new RecentItem(route, 1715004000123L).toString(), back.get(0).toString());
        assertEquals(stopSeenAt("1008", 1715004060456L).toString(), back.get(1).toString());
    }
}
