/*
 * Binds each route row from a cursor. The superclass fills the mapped columns, then bindView sets
 * the title text and font itself and wires the row's image so a click reports that row's "_id" to
 * the listener passed to the constructor.
 */
package com.dorlavex.transitbus.routes;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlavex.transitbus.C;
import com.dorlavex.transitcore.R;

public class RouteListAdapter extends SimpleCursorAdapter {
    ImageButtonForMapTouchListener mListener;
    public interface ImageButtonForMapTouchListener {
        public void showRoutePath(int routeId);
    }

    public RouteListAdapter(Context context, int layout, Cursor c,
                            String[] from, int[] to, int flags, ImageButtonForMapTouchListener listener) {
        super(context, layout, c, from, to, flags);
        mListener = listener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor ) {
        super.bindView(view, context, cursor);
        final ImageView image = (ImageView) view.findViewById(R.id.route_image_button);
        final TextView textView = (TextView) view.findViewById(R.id.route_text_view0);
        // routeId is captured per bind, so a click reports the row the view was last bound to;
        // rebinding a recycled view replaces the click listener with one holding the new id.
        final int routeId = cursor.getInt(cursor.getColumnIndex("_id"));
        // set on click listener
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.showRoutePath(routeId);
            }
        });
        // set text
        textView.setText(cursor.getString(cursor.getColumnIndex("title")));
        textView.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));
    }
}
