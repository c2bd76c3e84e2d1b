/*
 * A RecyclerView adapter that shows saved favorite routes and stops as cards. Each row gets the
 * custom title, an icon, up to four arrival result lines and the item's background color. The icon
 * is a drawn route circle for routes and a stop icon for stops. Row buttons only forward the bound
 * SavedItem to the listener and never change the list themselves. The list changes through
 * swapList, which replaces it, or updateSavedItem, which replaces one matching entry.
 */
package com.dorlavex.core.f.fav;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlavex.core.R;
import com.dorlavex.core.models.Prediction;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.SavedItem;
import com.dorlavex.core.utils.BitmapHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoritesViewHolder> {
    Context mContext;
    /**
     * The constructor assigns the caller's list to this field, so that list object is what the
     * adapter reads from.
     */
    List<SavedItem> mSavedItems = new ArrayList<>();
    /**
     * Null until the first route row is bound, then reused for every later bind.
     */
    String agency;
    FavoriteItemActionsOnClickListener favoriteItemActionsOnClickListener;


    public FavoritesAdapter(Context context, List<SavedItem> savedItems, FavoriteItemActionsOnClickListener favoriteItemActionsOnClickListener) {
        mContext = context;
        mSavedItems = savedItems;
        this.favoriteItemActionsOnClickListener = favoriteItemActionsOnClickListener;
    }

    @Override
    public FavoritesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.favorites_fragment_list_view_row, parent, false);
        return new FavoritesViewHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(final FavoritesViewHolder viewHolder, final int position) {
        // Listeners are set again on every bind because a recycled holder may show a different
        // item. The position passed to onRefresh is the one captured at bind time.
        final SavedItem savedItem = mSavedItems.get(position);
        L.log("savedItem:" + savedItem.toString());
        viewHolder.mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteItemActionsOnClickListener.onDeleteSavedItem(savedItem);
            }
        });
        viewHolder.mBtnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteItemActionsOnClickListener.onColorChangeSavedItem(savedItem, v);
            }
        });
        viewHolder.mBtnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteItemActionsOnClickListener.onOpenSavedItem(savedItem);
            }
        });
        viewHolder.mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteItemActionsOnClickListener.onEditSavedItem(savedItem);
            }
        });

        viewHolder.mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteItemActionsOnClickListener.onRefresh(savedItem, position, v);
            }
        });


        setTitleAndImage(viewHolder, savedItem);
        setResults(viewHolder, savedItem);
        viewHolder.card_view.setCardBackgroundColor(savedItem.backgroundColor);
    }

    private void setResults(FavoritesViewHolder viewHolder, SavedItem savedItem) {
        // With null predictions the result views are hidden until the item's arrivals come.
        if (savedItem.predictions == null) {
            L.log("savedItem.predictions was NULL");
            viewHolder.resultContainer.setVisibility(View.GONE);
        } else {
            List<String> results = new ArrayList<>();
            // A route item gives one minutes string per prediction.
            if ("route".equals(savedItem.itemType)) {
                for (Prediction p : savedItem.predictions) {
                    results.add(StringHelper.createFormattedMinuteString(p.minutes));
                }
            } else if ("stop".equals(savedItem.itemType)) {
                for (Prediction p : savedItem.predictions) {
                    Route route = Helper.getInstance().getRouteObjectForTag(mContext, p.routeTag);
                    // A stop item shows the shorter of the route's title and tag, then a newline,
                    // then the minutes. A route titled "Red Line" with tag "Red" gives "Red\n"
                    // plus the minutes.
                    results.add((route.title.length() < route.tag.length() ? route.title : route.tag) + "\n" + StringHelper.createFormattedMinuteString(p.minutes));
                }
            } else {
                L.log("error: saveditem neither route nor stop");
            }
            // An empty prediction list, or an item of unknown type, shows a dash in all four slots
            // instead of blank rows.
            if (results.size() == 0) {
                results.add("-");
                results.add("-");
                results.add("-");
                results.add("-");
            }
            // Capped at four because the holder has exactly four result views. With two results
            // slots 0 and 1 are set and slots 2 and 3 are cleared.
            int max = 4;
            if (results.size() < 4) {
                max = results.size();
            }
            for (int i = 0; i < 4; i++) {
                viewHolder.txtResults.get(i).setText(i < max ? results.get(i) : "");
            }
            viewHolder.resultContainer.setVisibility(View.VISIBLE);
        }
    }

    private void setTitleAndImage(FavoritesViewHolder viewHolder, SavedItem savedItem) {
        // The row title is always the custom title, whatever the item type.
        String title = savedItem.customTitle;
        if ("route".equals(savedItem.itemType)) {
            Route routeObject = Helper.getInstance().getRouteObjectForTag(mContext, savedItem.routeTag);

            if (agency == null) {
                agency = Helper.getAgencyString(mContext);
            }
            String routeCircleText = Helper.getRouteCircleText(agency, routeObject);
            // The route's circle text is drawn in white onto the holder's precomputed circle
            // bitmap.
            Bitmap drawTextToBitmap = BitmapHelper.drawTextToBitmap(mContext.getResources(), routeCircleText, 14, Color.WHITE, 50, 50, viewHolder.circle);
            viewHolder.imageView.setImageBitmap(drawTextToBitmap);
        } else if ("stop".equals(savedItem.itemType)) {
            viewHolder.imageView.setImageResource(R.drawable.ic_stop);
        } else {
            L.log("error: saveditem neither route nor stop");
        }
        viewHolder.txtTitle.setText(title);
    }

    @Override
    public int getItemCount() {
        return mSavedItems.size();
    }

    public void swapList(List<SavedItem> savedItems) {
        L.log();
        // Replaces the list reference and redraws every row.
        mSavedItems = savedItems;
        notifyDataSetChanged();
    }

    public void updateSavedItem(SavedItem savedItem) {
        L.log(savedItem.toString());
        // indexOf matches through SavedItem.equals. An item that is not found is ignored, and a
        // found one is replaced in place so only its row rebinds.
        int index = mSavedItems.indexOf(savedItem);
        L.log("index=" + index);
        if (index > -1) {
            mSavedItems.set(index, savedItem);
            notifyItemChanged(index);
        }
    }

    /**
     * Caches the row's views. The four result views are added in order result0 to result3, so list
     * index i matches result slot i.
     */
    public static class FavoritesViewHolder extends RecyclerView.ViewHolder {
        List<TextView> txtResults = new ArrayList<>();
        TextView txtTitle;
        ImageView imageView;
        LinearLayout resultContainer;
        ImageButton mBtnDelete;
        ImageButton mBtnEdit;
        ImageButton mBtnOpen;
        ImageButton mBtnColor;
        ImageButton mBtnRefresh;

        CardView card_view;
        Bitmap circle;

        public FavoritesViewHolder(View itemView, Context context) {
            super(itemView);
            card_view = (CardView) itemView.findViewById(R.id.card_view);
            resultContainer = (LinearLayout) itemView.findViewById(R.id.favorite_result_container);
            // The circle bitmap is built once per holder, 26dp in the primary color, and reused
            // for every route this holder binds.
            circle = BitmapHelper.getCircularBitmap(BitmapHelper.dpToPx(context, 26), Helper.getColorResource(context, R.color.primary));
            txtTitle = (TextView) itemView.findViewById(R.id.favorite_listview_row_txtTitle);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            txtResults.add((TextView) itemView.findViewById(R.id.favorites_routes_result0));
            txtResults.add((TextView) itemView.findViewById(R.id.favorites_routes_result1));
            txtResults.add((TextView) itemView.findViewById(R.id.favorites_routes_result2));
            txtResults.add((TextView) itemView.findViewById(R.id.favorites_routes_result3));
            mBtnDelete = (ImageButton) itemView.findViewById(R.id.btn_delete);
            mBtnEdit = (ImageButton) itemView.findViewById(R.id.btn_edit);
            mBtnOpen = (ImageButton) itemView.findViewById(R.id.btn_open);
            mBtnColor = (ImageButton) itemView.findViewById(R.id.btn_color);
            mBtnRefresh = (ImageButton) itemView.findViewById(R.id.btn_refresh);
        }
    }
}
