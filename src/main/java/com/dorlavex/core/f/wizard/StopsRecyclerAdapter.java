/*
 * Shows a cursor of stops as cards with the stop title, the stop id and a static map image centred
 * on the stop's coordinates, loaded through Volley's NetworkImageView. Binding moves the shared
 * cursor to each position, builds a Google Static Maps URL from that row and hands it to the image
 * loader. A card tap sends the holder's item id and the tapped view to the listener. The listener
 * must be set through setOnStopsRecyclerAdapterListener before holders are created, because each
 * holder captures it when it is built.
 */
package com.dorlavex.core.f.wizard;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorlavex.core.R;
import com.dorlavex.core.utils.L;
import com.dorlavex.core.utils.volley.VolleyImageLoader;

public class StopsRecyclerAdapter extends RecyclerView.Adapter<StopsRecyclerAdapter.MyViewHolder> {
    private VolleyImageLoader volleyImageLoader;
    private Cursor cursor;
    /**
     * Applies only to rows bound after setMarkerColor; rows already on screen keep their marker
     * until they are rebound.
     */
    private String markerColor = "red";
    private OnStopsRecyclerAdapterListener stopsRecyclerAdapterListener;
    private Context context;

    /**
     * The listener is not taken here; it is set separately and read when each holder is created.
     */
    public StopsRecyclerAdapter(Context context, Cursor cursor, VolleyImageLoader volleyImageLoader) {
        this.volleyImageLoader = volleyImageLoader;
        this.cursor = cursor;
        this.context = context;
    }

    public void setOnStopsRecyclerAdapterListener(OnStopsRecyclerAdapterListener stopsRecyclerAdapterListener) {
        this.stopsRecyclerAdapterListener = stopsRecyclerAdapterListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_wizard_stop_itemview_row, parent, false);
        // A holder created before the listener is set keeps the null it received.
        return new MyViewHolder(itemView, stopsRecyclerAdapterListener);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int i) {
        L.log();
        // False means the position is outside the cursor, and the row keeps its previous content.
        boolean positionChanged = cursor.moveToPosition(i);
        if(positionChanged) {
            holder.textViewStopTitle.setText(cursor.getString(cursor.getColumnIndex("title")));
            holder.textViewStopId.setText(cursor.getString(cursor.getColumnIndex("stopId")));
            // Coordinates are read as strings and inserted into the URL exactly as stored.
            String lat = cursor.getString(cursor.getColumnIndex("lat"));
            String lon = cursor.getString(cursor.getColumnIndex("lon"));
            String imageUrl = getImageUrl(lat, lon, markerColor);
            holder.networkImageView.setImageUrl(imageUrl, volleyImageLoader.getImageLoader());
        } else {
            L.log("move to position failed");
        }
    }

    public void updateData(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }
    @Override
    public long getItemId(int position) {
        L.log(cursor);
        // Returns -1 for a null or empty cursor, and moves the shared cursor otherwise.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(position);
            return cursor.getLong(0);
        }
        return -1;
    }
    @Override
    public int getItemCount() {
        L.log();
        return cursor != null ? cursor.getCount() : 0;
    }

    public void setMarkerColor(String markerColor) {
        this.markerColor = markerColor;
    }

    private String getImageUrl(String lat, String lon, String color) {
        // Values are appended without URL encoding. For example, lat 1.5, lon 2.5 and red give
        // "center=1.5,2.5&zoom=16&size=768x256&scale=1&format=png8&maptype=roadmap&markers=size:small|color:red|1.5,2.5&key=...".
        StringBuffer url = new StringBuffer("https://maps.googleapis.com/maps/api/staticmap?");
        String key = "YOUR_MAPS_API_KEY";
        url.append("center=").append(lat).append(",").append(lon);
        url.append("&zoom=16");
        url.append("&size=768x256");
        url.append("&scale=1");
        url.append("&format=png8");
        url.append("&maptype=roadmap");
        url.append("&markers=size:small|color:").append(color).append("|").append(lat).append(",").append(lon);
        // the key is stored behind an 11 character prefix that is stripped here
        String k = "SomeGarbage" + key;
        // The 11 must equal the prefix length; otherwise part of the prefix stays in the key or
        // the start of the key is cut off.
        url.append("&key=").append(k.substring(11));
        // Only the text before "&key=" goes into this message, so the key is left out of it.
        L.log("url = " + url.substring(0, url.indexOf("&key=")));
        return  url.toString();
    }

    /**
     * The class is static, so it reaches the listener only through the constructor parameter, not
     * through the adapter.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public CardView cardview;
        public NetworkImageView networkImageView;
        public TextView textViewStopTitle, textViewStopId;
        public MyViewHolder(View view, final OnStopsRecyclerAdapterListener stopsRecyclerAdapterListener) {
            super(view);
            networkImageView = (NetworkImageView) view.findViewById(R.id.networkImageView);
            textViewStopTitle = (TextView) view.findViewById(R.id.textViewStopTitle);
            textViewStopId = (TextView) view.findViewById(R.id.textViewStopId);
            cardview = (CardView) view.findViewById(R.id.cardview);
            cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ViewHolder.getItemId returns the id recorded for this holder when it was
                    // bound.
                    long stopRowId = MyViewHolder.this.getItemId();
                    stopsRecyclerAdapterListener.onStopClicked(stopRowId, view);
                }
            });
        }
    }

     /**
      * Only code in this package can implement this interface.
      */
     interface OnStopsRecyclerAdapterListener {
        void onStopClicked(long stopRowId, View view);
    }
}
