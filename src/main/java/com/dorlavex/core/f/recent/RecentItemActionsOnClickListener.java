package com.dorlavex.core.f.recent;

import android.view.View;

import com.dorlavex.core.models.RecentItem;

/**
 * Row actions forwarded by RecentAdapter. The View argument is the tapped button.
 */
public interface RecentItemActionsOnClickListener {
    void onOpenSavedItem(RecentItem recentItem);

    void onRefresh(RecentItem recentItem, int adapterPosition, View anchorView);
}
