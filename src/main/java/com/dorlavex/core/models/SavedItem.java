/*
 * Describes either a bookmarked route, direction and stop or a bookmarked stop, with a custom
 * title and background color, plus predictions fetched at runtime. Its identity is four fields,
 * directionTag, itemType, routeTag and stopTag, used alike by equals and hashCode, so title,
 * color, _id and predictions never affect matching. Two serializations coexist. toJsonObject and
 * the JSONObject fromJson use the K_ keys and feed RecentItem and the list helpers, while toJson
 * and the String fromJson use Gson with field names and skip predictions.
 */
package com.dorlavex.core.models;

import com.google.gson.Gson;
import com.dorlavex.core.utils.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedItem {

  // used for serializing to json and back.
  public static final String K_ID = "_id";
  public static final String K_ROUTE_TAG = "route_tag";
  private static final String K_DIRECTIONS_TAG = "directions_tag";
  public static final String K_STOP_TAG = "stop_tag";
  public static final String K_TITLE = "title";
  public static final String K_SAVED_ITEM_TYPE = "saved_item_type";
  public static final String K_BACKGROUND_COLOR = "background_color";

  public long _id;
  public String routeTag = "";
  public String directionTag = "";
  public String stopTag = "";
  public String itemType = "";
  public String customTitle = "";
  /**
   * -1 is also the value fromJson falls back to when the color key is absent.
   */
  public int backgroundColor = -1;

  // Transient: left out when serialized with Gson.
  public transient List<Prediction> predictions = new ArrayList<Prediction>();

  public SavedItem() {

  }

  /**
   * Hashes the same four fields that equals compares, so equal items share a hash; a null field
   * counts as 0.
   */
  @Override public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (directionTag == null ? 0 : directionTag.hashCode());
    result = prime * result + (itemType == null ? 0 : itemType.hashCode());
    result = prime * result + (routeTag == null ? 0 : routeTag.hashCode());
    result = prime * result + (stopTag == null ? 0 : stopTag.hashCode());
    return result;
  }

  @Override public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    SavedItem other = (SavedItem) obj;
    // Both items are logged on each comparison that passes the class check, so a list lookup such
    // as contains logs once per element checked.
    L.log(" this:" + this.toString());
    L.log("other:" + other.toString());
    // Each tag pair is compared null-aware: two nulls match, and a null against a value does not.
    if (directionTag == null) {
      if (other.directionTag != null) {
        return false;
      }
    } else if (!directionTag.equals(other.directionTag)) {
      return false;
    }
    if (itemType == null) {
      if (other.itemType != null) {
        return false;
      }
    } else if (!itemType.equals(other.itemType)) {
      return false;
    }
    if (routeTag == null) {
      if (other.routeTag != null) {
        return false;
      }
    } else if (!routeTag.equals(other.routeTag)) {
      return false;
    }
    if (stopTag == null) {
      if (other.stopTag != null) {
        return false;
      }
    } else if (!stopTag.equals(other.stopTag)) {
      return false;
    }
    return true;
  }

  public void setAsRouteItem(String routeTag, String directionTag, String stopTag, String customTitle,
      int backgroundColor) {
    this.routeTag = routeTag;
    this.directionTag = directionTag;
    this.stopTag = stopTag;
    this.customTitle = customTitle;
    this.itemType = "route";
    this.backgroundColor = backgroundColor;
  }

  public void setAsStopItem(String stopTag, String customTitle, int backgroundColor) {
    // Route and direction are blanked, so two stop items with the same stop tag are equal whatever
    // routes they were saved from.
    this.routeTag = "";
    this.directionTag = "";
    this.stopTag = stopTag;
    this.customTitle = customTitle;
    this.itemType = "stop";
    this.backgroundColor = backgroundColor;
  }

  @Override public String toString() {
    return "id:" + _id + " routeTag:" + routeTag + " directionTag:" + directionTag + " stopTag:" + stopTag
        + " customTitle:" + customTitle + " itemType:" + itemType + " backgroundColor:" + backgroundColor
        + " predictions:" + (predictions == null ? "NULL" : predictions.size());
  }

  public JSONObject toJsonObject() {
    JSONObject jsonSavedItem = new JSONObject();
    try {
      // Android's JSONObject.put drops the key when the value is null, so fromJson reads a null
      // tag back as an empty string.
      jsonSavedItem.put(K_ID, _id);
      jsonSavedItem.put(K_ROUTE_TAG, routeTag);
      jsonSavedItem.put(K_DIRECTIONS_TAG, directionTag);
      jsonSavedItem.put(K_STOP_TAG, stopTag);
      jsonSavedItem.put(K_TITLE, customTitle);
      jsonSavedItem.put(K_SAVED_ITEM_TYPE, itemType);
      jsonSavedItem.put(K_BACKGROUND_COLOR, backgroundColor);
    } catch (JSONException e) {
      // On failure the object is returned with only the keys put so far.
      e.printStackTrace();
    }
    return jsonSavedItem;
  }

  /**
   * Each field is read only if present and otherwise keeps its default. The item is then rebuilt
   * through the setter that matches itemType, so a type other than route or stop yields a blank
   * SavedItem, and a stop item loses any stored route and direction tags.
   */
  public static SavedItem fromJson(JSONObject jsonSavedItem) throws JSONException {
    int id = -1;
    String itemType = "";
    String routeTag = "";
    String directionTag = "";
    String stopTag = "";
    String customTitle = "";
    int backgroundColor = -1;

    if (jsonSavedItem.has(K_ID)) {
      id = jsonSavedItem.getInt(K_ID);
    }
    if (jsonSavedItem.has(K_SAVED_ITEM_TYPE)) {
      itemType = jsonSavedItem.getString(K_SAVED_ITEM_TYPE);
    }
    if (jsonSavedItem.has(K_ROUTE_TAG)) {
      routeTag = jsonSavedItem.getString(K_ROUTE_TAG);
    }
    if (jsonSavedItem.has(K_DIRECTIONS_TAG)) {
      directionTag = jsonSavedItem.getString(K_DIRECTIONS_TAG);
    }
    if (jsonSavedItem.has(K_STOP_TAG)) {
      stopTag = jsonSavedItem.getString(K_STOP_TAG);
    }
    if (jsonSavedItem.has(K_TITLE)) {
      customTitle = jsonSavedItem.getString(K_TITLE);
    }
    if (jsonSavedItem.has(K_BACKGROUND_COLOR)) {
      backgroundColor = jsonSavedItem.getInt(K_BACKGROUND_COLOR);
    }
    SavedItem savedItem = new SavedItem();
    if (itemType.equals("route")) {
      savedItem.setAsRouteItem(routeTag, directionTag, stopTag, customTitle, backgroundColor);
    } else if (itemType.equals("stop")) {
      savedItem.setAsStopItem(stopTag, customTitle, backgroundColor);
    }
    return savedItem;
  }

  public static String toJsonStringFromList(List<SavedItem> savedItems) {
    JSONArray container = new JSONArray();
    for (SavedItem savedItem : savedItems) {
      container.put(savedItem.toJsonObject());
    }
    return container.toString();
  }

  /**
   * Parses the array string and converts each element with fromJson(JSONObject); malformed text or
   * a failing element throws JSONException out of the whole call.
   */
  public static List<SavedItem> buildListFromJson(String jsonSavedItemsArray) throws JSONException {
    JSONArray jsonArray = new JSONArray(jsonSavedItemsArray);
    L.log(jsonArray.toString());
    List<SavedItem> savedItems = new ArrayList<SavedItem>();
    int len = jsonArray.length();
    for (int index = 0; index < len; index++) {
      JSONObject jsonSavedItem = (JSONObject) jsonArray.get(index);
      SavedItem savedItem = SavedItem.fromJson(jsonSavedItem);
      savedItems.add(savedItem);
    }
    return savedItems;
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  /**
   * Gson calls the no-arg constructor, so the transient predictions list comes back empty rather
   * than null.
   */
  public static SavedItem fromJson(String jsonSavedItem) {
    Gson gson = new Gson();
    return gson.fromJson(jsonSavedItem, SavedItem.class);
  }

}
