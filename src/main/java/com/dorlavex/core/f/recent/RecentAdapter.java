/*
 * Binds a list of recently viewed saved items, each a route or a stop, to card rows in a
 * RecyclerView. Each bind fills the title, a route-circle bitmap or stop icon, a relative
 * timestamp and up to four prediction texts, and wires the open and refresh buttons to a listener
 * supplied by the caller. The caller owns the list: it changes items' predictions in place and
 * then calls swapList or updateRecentItem to rebind. Null predictions hide the result area, while
 * an empty list shows placeholder dashes.
 */
package com.dorlavex.core.f.recent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlavex.core.R;
import com.dorlavex.core.models.Prediction;
import com.dorlavex.core.models.RecentItem;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.SavedItem;
import com.dorlavex.core.utils.BitmapHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentsViewHolder> {

    /**
     * Holds the list reference the caller passed in, not a copy, so changes the caller makes to
     * its items show on the next bind.
     */
    private List<RecentItem> mRecentItems = new ArrayList<>();
    private Context mContext;
    private RecentItemActionsOnClickListener recentsItemActionsOnClickListener;
    /**
     * Looked up on the first route row that is bound and reused for every later row.
     */
    private String agency;

    public RecentAdapter(Context context, List<RecentItem> recentItems,
                         RecentItemActionsOnClickListener recentsItemActionsOnClickListener) {
        this.mContext = context;
        this.recentsItemActionsOnClickListener = recentsItemActionsOnClickListener;
        this.mRecentItems = recentItems;
    }

    @Override
    public RecentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.recent_fragment_list_view_row, parent, false);
        return new RecentsViewHolder(view, mContext);
    }

    @Override
    public void onBindViewHolder(final RecentsViewHolder viewHolder, final int position) {
        // Listeners are reassigned on every bind because holders are recycled across rows; each
        // captures this bind's item and position, so a refresh reports the position the row had
        // when it was bound.
        final RecentItem recentItem = mRecentItems.get(position);

        L.log("RecentItem:" + recentItem.toString());

        viewHolder.mBtnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recentsItemActionsOnClickListener.onOpenSavedItem(recentItem);
            }
        });

        viewHolder.mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recentsItemActionsOnClickListener.onRefresh(recentItem, position, v);
            }
        });

        setTitleAndImage(viewHolder, recentItem);
        setResults(viewHolder, recentItem);
    }

    private void setResults(RecentsViewHolder viewHolder, RecentItem recentItem) {
        // Predictions are null while the fragment's load for this item is in flight, and the
        // result views are hidden until they come.
        if (recentItem.mSavedItem.predictions == null) {
            L.log("savedItem.predictions was NULL");
            viewHolder.resultContainer.setVisibility(View.GONE);
        } else {
            // set prediction results
            List<String> results = new ArrayList<String>();

            // Route rows show minutes only, while stop rows prefix each prediction with a route
            // label looked up from that prediction's own routeTag.
            if ("route".equals(recentItem.mSavedItem.itemType)) {
                for (Prediction p : recentItem.mSavedItem.predictions) {
                    results.add(StringHelper.createFormattedMinuteString(p.minutes));
                }
            } else if ("stop".equals(recentItem.mSavedItem.itemType)) {
                for (Prediction p : recentItem.mSavedItem.predictions) {
                    Route route = Helper.getInstance().getRouteObjectForTag(mContext, p.routeTag);
                    // Takes the shorter of title and tag, and ties go to the tag: a 9-character
                    // title with a 2-character tag yields the tag.
                    String formattedTitle  = route.title.length() < route.tag.length() ? route.title : route.tag;
                    results.add(formattedTitle + '\n' + StringHelper.createFormattedMinuteString(p.minutes));
                }
            } else {
                L.log("error: saveditem neither route nor stop");
            }

            // An empty but non-null list, such as the one the fragment sets before loading, or an
            // item of an unknown type, fills all four views with a dash instead of leaving them
            // blank.
            if (results.size() == 0) {
                results.add("-");
                results.add("-");
                results.add("-");
                results.add("-");
            }

            // Capped at four because the holder has exactly four result views. With one to three
            // results, only that many views are written and the rest are cleared.
            int resultCount = 4;
            if (results.size() < 4) {
                resultCount = results.size();
            }

            // Results past the fourth are dropped: six predictions show only the first four.
            for (int i = 0; i < 4; i++) {
                viewHolder.txtResults.get(i).setText(i < resultCount ? results.get(i) : "");
            }

            viewHolder.resultContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title always comes from the saved item's custom title; route rows draw the route's
     * circle text onto the holder's circle bitmap, stop rows get a fixed stop icon, and any other
     * type keeps whatever image the recycled holder last showed.
     */
    private void setTitleAndImage(RecentsViewHolder viewHolder, RecentItem recentItem) {
        String title = recentItem.mSavedItem.customTitle;
        if ("route".equals(recentItem.mSavedItem.itemType)) {
            if (agency == null) {
                agency = Helper.getAgencyString(mContext);
            }

            Route route = Helper.getInstance().getRouteObjectForTag(mContext, recentItem.mSavedItem.routeTag);
            String routeCircleText = Helper.getRouteCircleText(agency, route);
            Bitmap bitmap = BitmapHelper.drawTextToBitmap(mContext.getResources(), routeCircleText, 14, Color.WHITE, 50, 50, viewHolder.circle);
            viewHolder.imageView.setImageBitmap(bitmap);
        } else if ("stop".equals(recentItem.mSavedItem.itemType)) {
            viewHolder.imageView.setImageResource(R.drawable.ic_stop);
        } else {
            L.log("error: saveditem neither route nor stop");
        }
        viewHolder.txtTitle.setText(title);
        // Formats the gap between the stored timestamp and now, so an item viewed five minutes ago
        // reads as a span of five minutes.
        viewHolder.recentTime.setText(DateUtils.getRelativeTimeSpanString(recentItem.mTimestampInMilli));
    }

    /**
     * Gives the saved item's itemType, or "unknown" only when the row has no saved item.
     */
    public String getItemType(int position) {
        String type = "unknown";
        SavedItem savedItem = mRecentItems.get(position).mSavedItem;
        if (savedItem != null) type = savedItem.itemType;
        return type;
    }

    @Override
    public long getItemId(int position) {
        return mRecentItems.get(position).mSavedItem._id;
    }

    @Override
    public int getItemCount() {
        return mRecentItems.size();
    }

    /**
     * Swaps the reference and rebinds every row, not just the changed ones.
     */
    public void swapList(List<RecentItem> recentItems) {
        L.log();
        mRecentItems = recentItems;
        notifyDataSetChanged();
    }

    public void updateRecentItem(RecentItem recentItem) {
        L.log(recentItem.toString());
        // Finds the row through RecentItem's own equality; an item not in the list is ignored, and
        // when found only that one row is rebound.
        int index = mRecentItems.indexOf(recentItem);
        L.log("index=" + index);
        if (index > -1) {
            mRecentItems.set(index, recentItem);
            notifyItemChanged(index);
        }
    }

    /**
     * The four result views are added in display order, so index i in setResults writes result i.
     */
    public static class RecentsViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        CardView card_view;
        ImageView imageView;
        ImageButton mBtnRefresh;
        ImageButton mBtnOpen;
        List<TextView> txtResults = new ArrayList<>();
        LinearLayout resultContainer;
        Bitmap circle;
        TextView recentTime;

        public RecentsViewHolder(View view, Context context) {
            super(view);
            card_view = (CardView) view.findViewById(R.id.card_view);
            resultContainer = (LinearLayout) view.findViewById(R.id.recent_result_container);
            // Built once per holder as a 26 dp circle in the primary color, then used by
            // setTitleAndImage as the base for drawing route text.
            circle = BitmapHelper.getCircularBitmap(BitmapHelper.dpToPx(context, 26), Helper.getColorResource(context, R.color.primary));
            recentTime = (TextView) view.findViewById(R.id.recent_txtTime);
            txtTitle = (TextView) view.findViewById(R.id.recent_listview_row_txtTitle);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            txtResults.add((TextView) view.findViewById(R.id.favorites_routes_result0));
            txtResults.add((TextView) view.findViewById(R.id.favorites_routes_result1));
            txtResults.add((TextView) view.findViewById(R.id.favorites_routes_result2));
            txtResults.add((TextView) view.findViewById(R.id.favorites_routes_result3));
            mBtnOpen = (ImageButton) view.findViewById(R.id.btn_open);
            mBtnRefresh = (ImageButton) view.findViewById(R.id.btn_refresh);
        }
    }

}
