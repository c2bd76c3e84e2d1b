/*
 * Pairs a StopResponse with an int widget id and turns lists of these pairs into a JSON string and
 * back with Gson, which reads and writes both fields by reflection. Equality and hashing use the
 * widget id alone.
 */
package com.dorlavex.core.models.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorlavex.core.nextbus.data.StopResponse;

import java.util.List;

public class WidgetStop {

    private StopResponse stop;
    private int widgetId;

    public WidgetStop(StopResponse stop, int widgetId) {
        this.stop = stop;
        this.widgetId = widgetId;
    }

    public StopResponse getStop() {
        return stop;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public static String toJsonString(List<WidgetStop> widgetStops) {
        return new Gson().toJson(widgetStops);
    }

    public static List<WidgetStop> buildListFromJsonString(String jsonString) {
        // The anonymous TypeToken subclass keeps the List<WidgetStop> element type at runtime, so
        // Gson builds WidgetStop objects for the elements.
        return new Gson().fromJson(jsonString, new TypeToken<List<WidgetStop>>() {}.getType());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WidgetStop other = (WidgetStop) obj;
        // Only widgetId decides equality, so two entries with id 7 but different stops are equal,
        // and list or set lookups match on the widget alone.
        if (widgetId != other.widgetId)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return widgetId;
    }
}
