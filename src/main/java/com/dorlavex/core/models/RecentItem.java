/*
 * Pairs a SavedItem with the time it was last used, so that a recent list can be stored as a JSON
 * array string and read back through org.json. toJsonStringFromList and buildListFromJson convert
 * whole lists through each item's toJsonObject and fromJson, nesting the SavedItem's own JSON
 * under the savedItem key. Equality looks only at the saved item, and ordering only at the
 * timestamp.
 */
package com.dorlavex.core.models;

import com.dorlavex.core.utils.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentItem implements Comparable<RecentItem> {

  private static final String K_SAVED_ITEM = "savedItem";
  private static final String K_TIMESTAMP = "timestamp";
  public SavedItem mSavedItem;
  public long mTimestampInMilli;

  public RecentItem() {
    mSavedItem = new SavedItem();
  }

  public RecentItem(SavedItem item, long timeStamp) {
    mSavedItem = item;
    this.mTimestampInMilli = timeStamp;
  }

  public void setSavedItem(SavedItem item) {
    mSavedItem = item;
  }

  public void setTimeStamps(Long l) {
    mTimestampInMilli = l;
  }

  @Override public String toString() {
    return "item:" + mSavedItem.toString() + " timeStamp:" + mTimestampInMilli;
  }

  public JSONObject toJsonObject() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put(K_SAVED_ITEM, mSavedItem.toJsonObject());
      jsonObject.put(K_TIMESTAMP, mTimestampInMilli);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObject;
  }

  /**
   * Missing keys leave the defaults, an empty SavedItem and timestamp 0; a JSONException is
   * printed and the partly filled item is still returned.
   */
  public static RecentItem fromJson(JSONObject jsonRecentItem) {
    RecentItem item = new RecentItem();
    try {
      if (jsonRecentItem.has(K_SAVED_ITEM)) {
        JSONObject jsonSavedItem = jsonRecentItem.getJSONObject(K_SAVED_ITEM);
        SavedItem savedItem = SavedItem.fromJson(jsonSavedItem);
        item.setSavedItem(savedItem);
      }
      if (jsonRecentItem.has(K_TIMESTAMP)) {
        long timeStamp = jsonRecentItem.getLong(K_TIMESTAMP);
        item.setTimeStamps(timeStamp);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return item;
  }

  public static String toJsonStringFromList(List<RecentItem> items) {
    JSONArray container = new JSONArray();
    for (RecentItem recentItem : items) {
      container.put(recentItem.toJsonObject());
    }
    return container.toString();
  }

  public static List<RecentItem> buildListFromJson(String jsonRecentItemsArray) throws JSONException {
    // A malformed string throws JSONException to the caller, and an element that is not an object
    // fails the cast with ClassCastException.
    JSONArray jsonArray = new JSONArray(jsonRecentItemsArray);
    L.log(jsonArray.toString());
    List<RecentItem> recentItems = new ArrayList<RecentItem>();
    int len = jsonArray.length();
    for (int index = 0; index < len; index++) {
      JSONObject jsonRecentItem = (JSONObject) jsonArray.get(index);
      RecentItem recentItem = RecentItem.fromJson(jsonRecentItem);
      recentItems.add(recentItem);
    }
    return recentItems;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RecentItem)) return false;

    RecentItem oo = (RecentItem) o;

    // The timestamp is ignored, so the same saved item touched twice counts as one entry.
    return mSavedItem.equals(oo.mSavedItem);
  }

  // Newest first.
  @Override public int compareTo(RecentItem recentItem) {
    // Example: timestamps 2000 and 1000 give -1, putting the 2000 item first; comparing instead of
    // subtracting avoids long-to-int overflow.
    return mTimestampInMilli > recentItem.mTimestampInMilli ? -1 : mTimestampInMilli < recentItem.mTimestampInMilli ? 1 : 0;
  }
}
