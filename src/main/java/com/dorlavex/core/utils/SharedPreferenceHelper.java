/*
 * Persists app-wide flags, version markers and user lists in the default SharedPreferences,
 * through static methods that each open that store from the given Context. Scalar settings are
 * read with a fallback when absent and mostly written with commit. Favorites, recents, hotstops
 * and the Integer-to-Stop map are stored as JSON strings under single keys. List updates are
 * read-modify-write: a getter parses the stored JSON, the change is applied to that list, and a
 * setter serializes the whole list back.
 */
package com.dorlavex.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.models.Hotstop;
import com.dorlavex.core.models.RecentItem;
import com.dorlavex.core.models.SavedItem;
import com.dorlavex.core.models.Stop;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

public class SharedPreferenceHelper {

    /**
     * Each key string is the stored identity of its value; changing one leaves data already saved
     * under the old key unreachable.
     */
    private static final String APP_RUN_FIRST_TIME_AFTER_INSTALL = "is_app_run_first_time_after_install";
    private static final String APP_VERSION_CODE_BEFORE_LAUNCH = "app_version_compare_this_to_know_if_first_time_launch";
    private static final String HAS_RATED_APP = "has ever rated the app";
    private static final String LAST_KNOWN_DB_VERSION = "LAST KNOWN DB VERSION";
    private static final String SAVED_ITEMS_PREF = "saved_items_pref";
    private static final String RECENT_ITEMS_PREF = "recent_items_pref";
    private static final String HOTSTOP_ITEMS_PREF = "hotstop_items_pref";
    private static final String KEYBOARD_STYLE_FOR_ROUTE_FILTER = "keyboard_style_for_routes_filter";
    private static final String DEFAULT_FEATURE = "default_feature";
    private static final String WIDGET_MAP = "selected stop for widget id";
    private static final String DB_TOUCHED = "DB TOUCHED";

    /**
     * Defaults to true, so a first run is reported until setAppRunFirstTime stores false.
     */
    public static boolean isAppRunFirstTimeAfterInstall(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(APP_RUN_FIRST_TIME_AFTER_INSTALL, true);
    }

    public static void setAppRunFirstTime(Context context, boolean newValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(APP_RUN_FIRST_TIME_AFTER_INSTALL, newValue);
        edit.commit();
    }

    /**
     * Compares the installed versionCode with the one stored on the previous call, then stores the
     * current one, so only the first call after an upgrade returns true. Example: stored 41 and
     * installed 42 returns true and stores 42, and the next call returns false. With nothing
     * stored, the default -1 makes any versionCode of 0 or more count as new.
     */
    public static boolean isNewlyInstalledVersion(Context context) throws PackageManager.NameNotFoundException {
        boolean isNewlyInstalled;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int lastKnownVersion = pref.getInt(APP_VERSION_CODE_BEFORE_LAUNCH, -1);

        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        if (pInfo.versionCode > lastKnownVersion) isNewlyInstalled = true;
        else isNewlyInstalled = false;

        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(APP_VERSION_CODE_BEFORE_LAUNCH, pInfo.versionCode);
        edit.commit();

        return isNewlyInstalled;
    }

    /**
     * False until setHasRatedApp stores true.
     */
    public static boolean hasRatedApp(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(HAS_RATED_APP, false);
    }

    public static void setHasRatedApp(Context context, boolean newValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(HAS_RATED_APP, newValue);
        editor.commit();
    }

    /**
     * Returns 0 while no DB version has been stored.
     */
    public static int getLastKnownDbVersion(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(LAST_KNOWN_DB_VERSION, 0);
    }

    public static void setLastKnownDbVersion(Context context, int newNumber) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(LAST_KNOWN_DB_VERSION, newNumber);
        editor.commit();
    }

    //// Favorites
    public static void deleteFavorites(Context context, SavedItem savedItem) {
        // Removes the first element equal to savedItem by SavedItem.equals and rewrites the list;
        // if none matches, the unchanged list is stored again.
        List<SavedItem> savedItems = getSavedItems(context);
        savedItems.remove(savedItem);
        setSavedItems(context, savedItems);
    }

    /**
     * Any stored entry equal to the new item is dropped and the new item is appended, so saving an
     * existing favorite again moves it to the end instead of duplicating it.
     */
    public static void putFavorites(Context context, SavedItem newSavedItem) {

        List<SavedItem> savedItems = getSavedItems(context);
        L.log("savedItem size" + savedItems.size());

        // get rid of duplicates
        Iterator<SavedItem> iterator = savedItems.iterator();
        while (iterator.hasNext()) {
            SavedItem s = iterator.next();
            if (s.equals(newSavedItem)) {
                iterator.remove();
            }
        }
        savedItems.add(newSavedItem);
        setSavedItems(context, savedItems);

        L.log("savedItem size after saving:" + getSavedItems(context).size());
    }

    private static void setSavedItems(Context context, List<SavedItem> savedItems) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // The whole list becomes one JSON string; commit writes it synchronously before returning.
        String jsonString = SavedItem.toJsonStringFromList(savedItems);
        L.log("jsonString: " + jsonString);
        editor.putString(SAVED_ITEMS_PREF, jsonString);
        editor.commit();
    }

    /**
     * Returns a new empty CopyOnWriteArrayList when the key is absent or parsing throws
     * JSONException; otherwise returns what SavedItem.buildListFromJson builds.
     */
    public static List<SavedItem> getSavedItems(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        List<SavedItem> savedItems = new CopyOnWriteArrayList<SavedItem>();
        if (pref.contains(SAVED_ITEMS_PREF)) {
            String jsonFormatSavedItemsArray = pref.getString(SAVED_ITEMS_PREF, "");
            L.log("jsonFormatSavedItemsArray:" + jsonFormatSavedItemsArray);
            try {
                savedItems = SavedItem.buildListFromJson(jsonFormatSavedItemsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return savedItems;
    }

    //// Recents
    public static void putRecentItem(Context context, RecentItem newRecentItem) {

        // Follows the same remove-duplicates-then-append path as putFavorites, but order and size
        // are settled afterwards in setRecentItems, so the append position has no lasting effect.
        List<RecentItem> recentItems = getRecentItems(context);
        L.log("RecentItem size" + recentItems.size());

        // get rid of duplicates
        Iterator<RecentItem> iterator = recentItems.iterator();
        while (iterator.hasNext()) {
            RecentItem r = iterator.next();
            if (r.equals(newRecentItem)) {
                iterator.remove();
            }
        }
        recentItems.add(newRecentItem);
        setRecentItems(context, recentItems);

        L.log("savedItem size after saving:" + getRecentItems(context).size());
    }

    /**
     * Sorts newest first by mTimestampInMilli, then keeps only the first five, so the oldest
     * entries are dropped.
     */
    private static void setRecentItems(Context context, List<RecentItem> recentItems) {
        L.log(recentItems.size());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        if (recentItems.size() > 1) {
            Collections.sort(recentItems, new Comparator<RecentItem>() {
                @Override
                public int compare(RecentItem lhs, RecentItem rhs) {
                    // Returning 1 when lhs has the smaller timestamp puts larger timestamps first;
                    // equal timestamps compare as 0, and Collections.sort is stable, so such items
                    // keep their relative order.
                    if (lhs == rhs || (lhs != null && rhs != null && lhs.mTimestampInMilli == rhs.mTimestampInMilli)) {
                        return 0;
                    } else if (lhs.mTimestampInMilli < rhs.mTimestampInMilli)
                        return 1;
                    else
                        return -1;
                }
            });
        }
        String jsonString;
        // Example: six items after an add are sorted newest first, and subList(0, 5) serializes
        // the five newest, discarding the sixth.
        if (recentItems.size() > 5) {
            List<RecentItem> newList = recentItems.subList(0, 5);
            jsonString = RecentItem.toJsonStringFromList(newList);
        } else {
            jsonString = RecentItem.toJsonStringFromList(recentItems);
        }

        L.log("jsonString: " + jsonString);
        editor.putString(RECENT_ITEMS_PREF, jsonString);
        // apply updates the in-memory store at once and writes to disk asynchronously, so the read
        // right after it in putRecentItem already sees the new list.
        editor.apply();
    }

    /**
     * Returns an empty list when the key is absent or the stored JSON throws JSONException while
     * parsing.
     */
    public static List<RecentItem> getRecentItems(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        List<RecentItem> recentItems = new CopyOnWriteArrayList<RecentItem>();
        if (pref.contains(RECENT_ITEMS_PREF)) {
            String jsonFormatRecentItemsArray = pref.getString(RECENT_ITEMS_PREF, "");
            L.log("jsonFormatSavedItemsArray:" + jsonFormatRecentItemsArray);
            try {
                recentItems = RecentItem.buildListFromJson(jsonFormatRecentItemsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return recentItems;
    }

    //// Hotstops
    public static List<Hotstop> getHotstops(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        List<Hotstop> hotstops = new CopyOnWriteArrayList<Hotstop>();
        if (pref.contains(HOTSTOP_ITEMS_PREF)) {
            String jsonFormatHotstopsArray = pref.getString(HOTSTOP_ITEMS_PREF, "");
            L.log("jsonFormatSavedItemsArray:" + jsonFormatHotstopsArray);
            // Unlike the saved and recent getters, parsing here is not wrapped in a try block.
            hotstops = Hotstop.buildListFromJson(jsonFormatHotstopsArray);
        }
        L.log("size:" + hotstops.size());
        return hotstops;
    }

    /**
     * Overwrites the stored hotstops with exactly the given list, with no duplicate removal or
     * size cap.
     */
    public static void setHotstops(Context context, List<Hotstop> hotstops) {
        L.log("size:" + hotstops.size());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        String jsonFromList = Hotstop.toJson(hotstops);
        editor.putString(HOTSTOP_ITEMS_PREF, jsonFromList);
        editor.commit();
    }

    public static void deleteHotstops(Context context, List<Hotstop> hotstopsDeleted) {
        L.log();
        List<Hotstop> storedHotstops = getHotstops(context);
        Iterator<Hotstop> ite = storedHotstops.iterator();
        while (ite.hasNext()) {
            Hotstop h = ite.next();
            // Each stored hotstop that the deleted list contains, by Hotstop.equals, is removed;
            // entries in hotstopsDeleted that were never stored have no effect.
            if (hotstopsDeleted.contains(h)) {
                ite.remove();
            }
        }
        setHotstops(context, storedHotstops);
    }

    public static KeyboardStyle getRouteFilterKeyboardType(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 is passed when nothing was saved; KeyboardStyle.getFromId decides what that id maps
        // to.
        int iKeyboardStyle = pref.getInt(KEYBOARD_STYLE_FOR_ROUTE_FILTER, -1);
        return KeyboardStyle.getFromId(iKeyboardStyle);
    }

    /**
     * Stores the style by its id, which getRouteFilterKeyboardType maps back through
     * KeyboardStyle.getFromId.
     */
    public static void saveRouteFilterKeyboardType(Context context, KeyboardStyle style) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEYBOARD_STYLE_FOR_ROUTE_FILTER, style.getId());
        editor.commit();
    }

    public static int getDefaultFeature(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to MainActivity.ROUTES_DRAWERITEM while the key is unset.
        return pref.getInt(DEFAULT_FEATURE, MainActivity.ROUTES_DRAWERITEM);
    }

    /**
     * The TypeToken tells Gson to rebuild a Map of Integer to Stop; the suppressed lint warning
     * concerns using a HashMap rather than a SparseArray.
     */
    @SuppressLint("UseSparseArrays")
    public static Map<Integer, Stop> getWidgetMap(Context context) throws IOException {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = pref.getString(WIDGET_MAP, "");
        L.log(json);

        Gson gson = new Gson();
        Map<Integer, Stop> map = gson.fromJson(json, new TypeToken<Map<Integer, Stop>>() {
        }.getType());
        // An unset key gives an empty string, which Gson parses to null, so an empty HashMap is
        // returned instead.
        if (map == null) {
            L.log("map<Integer, Stop> is null");
            map = new HashMap<Integer, Stop>();
        }
        return map;
    }

    public static void putWidgetMap(Context context, Map<Integer, Stop> map) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        // The whole map replaces the stored one; Gson writes the Integer keys as JSON object
        // names, which getWidgetMap turns back into Integer through its TypeToken.
        String json = gson.toJson(map);
        L.log(json);
        editor.putString(WIDGET_MAP, json);
        editor.commit();
    }

    /**
     * Only ever stores true, and nothing in this class clears the flag, so isDbAlreadyTouched
     * stays true once this has run.
     */
    public static void setDbTouched(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(DB_TOUCHED, true);
        editor.commit();
    }

    /**
     * False until setDbTouched has been called.
     */
    public static boolean isDbAlreadyTouched(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DB_TOUCHED, false);
    }
}
