/*
 * Binds a cursor of routes to list rows. Each row shows the title, a circular badge with text
 * built from the agency and the route, and a map icon whose tap passes the row's _ID to the
 * listener. newView only inflates the row. The first bindView on a view builds a ViewHolder with
 * child views, column indexes and a circular background, and stores it as the view's tag, so a
 * recycled view skips that setup. The agency string is fetched once and kept in a field.
 */
package com.dorlavex.core.f.wizard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlavex.core.R;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.utils.BitmapHelper;
import com.dorlavex.core.utils.Helper;

public class RouteListAdapter extends CursorAdapter {
    private String agency;
    private RouteListRowListener mListener;

    public interface RouteListRowListener {
        void routePathImageClicked(long routeId);
    }

    public RouteListAdapter(Context context, Cursor c, RouteListRowListener listener) {
        // Passing false turns off automatic requery; CursorAdapter registers a content observer
        // instead.
        super(context, c, false);
        mListener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.route_list_item_view, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if(holder == null) {
            holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.route_image_button);
            int size = BitmapHelper.dpToPx(context, 24);
            Resources resource = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resource, R.drawable.ic_map);
            holder.imageView.setImageBitmap(BitmapHelper.getCroppedCircularBitmap(size, bitmap));
            holder.imageViewRoute = (ImageView) view.findViewById(R.id.imageViewRoute);
            holder.textView = (TextView) view.findViewById(R.id.textViewRouteName);
            // Column indexes are cached once per view, so every cursor bound to it must have the
            // same column layout.
            holder.indexTitle = cursor.getColumnIndex("title");
            holder.indexShortTitle = cursor.getColumnIndex("shortTitle");
            holder.indexTag = cursor.getColumnIndex("tag");
            // The 54 is in dp and is converted to pixels before the circle is drawn.
            int circleSize = 54;
            int startColor = getColorResource(context);
            holder.circularBackgroundBitmap = BitmapHelper.getCircularBitmap(BitmapHelper.dpToPx(context, circleSize), startColor);
            view.setTag(holder);
        }

        final long routeId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        // A new listener is set on every bind because a recycled view shows a different route, and
        // routeId must be captured as final.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.routePathImageClicked(routeId);
            }
        });
        holder.textView.setText(cursor.getString(holder.indexTitle));

        if(agency == null) {
            // mContext comes from CursorAdapter; the result is cached after the first bind.
            agency = Helper.getAgencyString(mContext);
        }

        // A temporary Route is built with only title and tag filled, which is enough to derive the
        // badge text.
        Route route = new Route();
        route.title = cursor.getString(holder.indexTitle);
        route.tag = cursor.getString(holder.indexTag);
        String text = Helper.getRouteCircleText(agency, route);
        //TODO using hard coded values should be avoided
        Bitmap bitmap = BitmapHelper.drawTextToBitmap(context.getResources(), text, 20, Color.WHITE, 50, 50, holder.circularBackgroundBitmap);
        // A new bitmap is drawn on every bind over the holder's shared circle background.
        holder.imageViewRoute.setImageBitmap(bitmap);
    }

    @SuppressLint("NewApi")
    private int getColorResource(Context context) {
        int startColor = context.getResources().getColor(R.color.primary);
        // The two-argument overload exists only from API 23, so it is tried only when the first
        // lookup gives 0 on such a device.
        if(startColor == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startColor = context.getResources().getColor(R.color.primary, null);
        }
        return startColor;
    }

    /**
     * Stored as the row view's tag so that a rebind reuses the lookups and the bitmap.
     */
    static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public ImageView imageViewRoute;
        public int indexTag;
        public int indexTitle;
        public Bitmap circularBackgroundBitmap;
        public int indexShortTitle;
    }
}
