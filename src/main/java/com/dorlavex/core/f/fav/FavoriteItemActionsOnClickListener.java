/*
 * Declares the callbacks a favorites row raises for its saved item: open, edit, delete, recolor
 * and refresh, the last two also getting the clicked view.
 */
package com.dorlavex.core.f.fav;

import android.view.View;

import com.dorlavex.core.models.SavedItem;

public interface FavoriteItemActionsOnClickListener {
    void onOpenSavedItem(SavedItem savedItem);

    void onEditSavedItem(SavedItem savedItem);

    void onDeleteSavedItem(SavedItem savedItem);

    void onColorChangeSavedItem(SavedItem savedItem, View anchorView);

    void onRefresh(SavedItem savedItem, int adapterPosition, View anchorView);
}
