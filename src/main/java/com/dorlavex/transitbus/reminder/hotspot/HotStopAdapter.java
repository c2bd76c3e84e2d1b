/*
 * Binds a list of Google Play services Geofence objects to list rows, one row per fence, with each
 * fence's request id as the row title. Each row's delete button passes that request id to the
 * HotstopImplementor given at construction, which decides how removal happens; the adapter itself
 * never changes its list.
 */
package com.dorlavex.transitbus.reminder.hotspot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.dorlavex.transitbus.C;
import com.dorlavex.transitcore.R;

import java.util.List;

public class HotStopAdapter extends BaseAdapter
{

    /**
     * Held as passed in, not copied, so getCount and getItem read the caller's list directly.
     */
    List<Geofence> fences;
    private HotstopImplementor hotstopImplementor;
    ViewHolder holder;
    LayoutInflater mInflater;
    private Context context;

    public HotStopAdapter(Context context, List<Geofence> fences, HotstopImplementor implementor)
    {
        this.fences = fences;
        this.hotstopImplementor = implementor;
        this.context=context;

        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    interface HotstopImplementor
    {
        public void deleteHotstop(String id);
    }

    @Override
    public int getCount()
    {
        return fences.size();
    }

    @Override
    public Geofence getItem(int position)
    {
        return fences.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    public String getGeofenceId(int pos)
    {
        return fences.get(pos).getRequestId();
    }

    private class ViewHolder {
        public TextView txtStopTitle;
        public ImageButton imgBtnDelete;
    }

    @Override
    public View getView(final int pos, View v, ViewGroup parent)
    {

        // A new row is inflated only when the list view has no recycled row to offer; a recycled
        // row keeps its views, and they are refilled below.
        if (v == null)
        {
            v = mInflater.inflate(R.layout.listview_row_hotspot, parent, false);
        }
        holder = new ViewHolder();

        // Stop title
        holder.txtStopTitle = (TextView)v.findViewById(R.id.hotstop_title);
        holder.txtStopTitle.setText(getItem(pos).getRequestId());
        holder.txtStopTitle.setTypeface(C.Font.getTypeface(context, "fonts/Roboto-Light.ttf"));

        // Delete button
        holder.imgBtnDelete = (ImageButton)v.findViewById(R.id.hotstop_delete);

        // The listener captures pos, so a click reports the fence at the position this row was
        // last bound to.
        holder.imgBtnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String id = getItem(pos).getRequestId();
                hotstopImplementor.deleteHotstop(id);
            }
        });


        return v;
    }
}
