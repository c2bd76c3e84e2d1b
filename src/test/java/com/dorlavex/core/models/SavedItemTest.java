/*
 * Tests the favourites store in shared preferences and the JSON form of SavedItem lists. route
 * builds a B41 route item at stop 1008 with the given direction tag, title and colour. The first
 * test adds, replaces and deletes favourites through SharedPreferenceHelper and reads them with
 * getSavedItems. The second test turns a route and a stop into JSON and back, where the stop's
 * title holds quotes and a newline.
 */
package com.dorlavex.core.models;

import android.content.Context;

import com.dorlavex.core.AppTest;
import com.dorlavex.core.utils.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class SavedItemTest extends AppTest {

    private static SavedItem route(String directionTag, String title, int color) {
        SavedItem item = new SavedItem();
        item.setAsRouteItem("B41", directionTag, "1008", title, color);
        return item;
    }

    @Test
    public void favouritesHoldOneEntryPerItemAndAreDeletedByTheirTags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as the stop screen's star saves it
        SavedItem stop = new SavedItem();
        // The fields are set directly instead of through setAsStopItem, so backgroundColor keeps
        // its default.
        stop.itemType = "stop";
        stop.stopTag = "1008";
        stop.customTitle = "Flatbush Av/Nostrand Av";
        SharedPreferenceHelper.putFavorites(context, route("B41_N", "Flatbush Av/Nostrand Av", -1));
        SharedPreferenceHelper.putFavorites(context, stop);
        // After these three puts the order is B41_N, stop, B41_S.
        SharedPreferenceHelper.putFavorites(context, route("B41_S", "Flatbush Av/Nostrand Av", -1));
        // a rename or new colour replaces the entry and moves it last
        SharedPreferenceHelper.putFavorites(context, route("B41_N", "Home", 0xFF90CAF9));

        List<SavedItem> saved = SharedPreferenceHelper.getSavedItems(context);
        // equal means the same type and tags
        assertEquals(Arrays.asList(stop, route("B41_S", "", -1), route("B41_N", "", -1)), saved);
        // Index 2 is the replaced B41_N entry, so its title and colour come from the last put and
        // not from the first.
        assertEquals("Home", saved.get(2).customTitle);
        assertEquals(0xFF90CAF9, saved.get(2).backgroundColor);

        // the route screen's star deletes with the title it reads now
        SharedPreferenceHelper.deleteFavorites(context, route("B41_N", "Flatbush Av/Nostrand Av", -1));
        // The stop is deleted with the same object that was saved.
        SharedPreferenceHelper.deleteFavorites(context, stop);
        // Only B41_S is left. B41_N was matched for deletion even though the stored title "Home"
        // differs from the title passed in.
        assertEquals(Arrays.asList(route("B41_S", "", -1)), SharedPreferenceHelper.getSavedItems(context));
    }

    @Test
    public void savedItemsComeBackFromTheirJson() throws Exception {
        SavedItem stop = new SavedItem();
        // The quotes and the newline make the JSON writer escape them, and the reader must restore
        // them exactly.
        stop.setAsStopItem("1024", "Stop \"A\"\nnear home", 0xFFF48FB1);
        SavedItem route = route("B41_N", "To work", -1);
        // The list goes in as route then stop, and the assertions expect the same order back.
        List<SavedItem> back = SavedItem.buildListFromJson(SavedItem.toJsonStringFromList(Arrays.asList(route, stop)));

        // toString shows every field
        assertEquals(2, back.size());
        assertEquals(route.toString(), back.get(0).toString());
        assertEquals(stop.toString(), back.get(1).toString());
    }
}
