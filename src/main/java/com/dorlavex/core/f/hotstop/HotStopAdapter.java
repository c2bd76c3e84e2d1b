/*
 * Feeds a list view with one row per hot stop. Each row shows the stop's custom title when one is
 * set, or the stop's own title otherwise, plus an approximate time to expiry from HotstopManager.
 * A delete button on the row hands that row's Hotstop to a listener. setHotstops only swaps the
 * list reference, so the caller must call notifyDataSetChanged for the view to refresh.
 */
package com.dorlavex.core.f.hotstop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorlavex.core.R;
import com.dorlavex.core.models.Hotstop;

import java.util.ArrayList;
import java.util.List;

class HotStopAdapter extends BaseAdapter {

	List<Hotstop> mHotstops = new ArrayList<Hotstop>();
	LayoutInflater mInflater;
	private HotstopAdapterListener mHotstopAdapterListener;
	ViewHolder holder;

	private class ViewHolder {
		public TextView txtDetail;
		public ImageButton imgBtnDelete;
		public TextView txtStopTitle;
	}

	public interface HotstopAdapterListener {
		public void onDeleteClicked(Hotstop data);
	}

	/**
	 * Keeps the caller's list itself rather than a copy. The listener may be null, in which case
	 * delete clicks do nothing.
	 */
	public HotStopAdapter(Context c, List<Hotstop> hotStops, HotstopAdapterListener listener) {
		mHotstops = hotStops;
		mHotstopAdapterListener = listener;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setHotstops(List<Hotstop> hotstops) {
		mHotstops = hotstops;
	}

	@Override
	public int getCount() {
		return mHotstops.size();
	}

	@Override
	public Hotstop getItem(int position) {
		return mHotstops.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, -1, whatever its position.
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Copied into a final local so the click listener below can capture the position this row
		// was bound for.
		final int pos = position;

		// A recycled row view is reused when the list passes one, and a new one is inflated only
		// when none is given.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_row_hotstop, parent, false);
		}
		// A new holder is made and the views looked up on every call, so the holder field only
		// ever refers to the most recently bound row.
		holder = new ViewHolder();

		holder.txtStopTitle = (TextView) convertView.findViewById(R.id.hotstop_title);

		if (mHotstops.get(position).getCustomTitle() != null) {
			holder.txtStopTitle.setText(mHotstops.get(position).getCustomTitle());
		} else {
			holder.txtStopTitle.setText(mHotstops.get(position).getStop().title);
		}

		holder.txtDetail = (TextView) convertView.findViewById(R.id.hotstop_details);
		long expiryDateMillis = mHotstops.get(position).getExpiryDateMillis();
		String timeLeft = HotstopManager.getApproxHotstopExpiryTimeLeft(expiryDateMillis);
		holder.txtDetail.setText("Expires in about " + timeLeft);

		holder.imgBtnDelete = (ImageButton) convertView.findViewById(R.id.hotstop_delete);
		// The listener is replaced on each bind, so a recycled row reports its current position.
		// The Hotstop is read from the list at click time, not at bind time.
		holder.imgBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHotstopAdapterListener != null) {
					mHotstopAdapterListener.onDeleteClicked(mHotstops.get(pos));
				}
			}
		});

		return convertView;
	}
}
