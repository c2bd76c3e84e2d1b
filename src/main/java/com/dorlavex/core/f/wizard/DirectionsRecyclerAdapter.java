/*
 * Lists the directions in a cursor as cards and lets the user pick one direction or several. A
 * plain tap on a card sends one id to the listener while nothing is checked. A tap on the icon, or
 * a long press, toggles a checked mark kept in checkedItemsPositions by adapter position. Once a
 * card is checked, a tap on a card adds that card, gathers the checked ids, clears every mark and
 * sends the ids as an array. getItemId and onBindViewHolder both move the one shared cursor, and
 * each holder builds its own direction icons when it is created.
 */
package com.dorlavex.core.f.wizard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlavex.core.R;
import com.dorlavex.core.utils.BitmapHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DirectionsRecyclerAdapter extends RecyclerView.Adapter<DirectionsRecyclerAdapter.MyViewHolder> {
    /**
     * Only one read position is shared by every caller, so any call that moves it leaves it on the
     * row it read last. When it is null the adapter reports zero items.
     */
    private Cursor cursor;
    private MyRecyclerAdapterListener myRecyclerAdapterListener;
    /**
     * Keys are adapter positions and a present key marks that row as checked. The value is the id
     * cast to int but is never read back. getSelectedIds looks the ids up again from the cursor.
     * After updateData the keys still point at positions, not at particular rows.
     */
    private SparseIntArray checkedItemsPositions = new SparseIntArray();

    public DirectionsRecyclerAdapter(Context context, Cursor c, MyRecyclerAdapterListener myRecyclerAdapterListener) {
        L.log();
        cursor = c;
        L.log(c);
        this.myRecyclerAdapterListener = myRecyclerAdapterListener;
        // Stable ids need getItemId to give each row its own id; here the id is taken from the
        // cursor's first column.
        setHasStableIds(true);
    }

    public void updateData(Cursor cursor) {
        // The old cursor is simply dropped here, so its owner must close it.
        this.cursor = cursor;
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        L.log();
        return cursor != null ? cursor.getCount() : 0;
    }
    @Override
    public long getItemId(int position) {
        L.log(cursor);
        // Returns -1 for a null or empty cursor; the return value of moveToPosition is not
        // checked.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(position);
            return cursor.getLong(0);
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        L.log();
        // moveToPosition returns false for a position outside 0..count-1, and the holder then
        // keeps whatever it showed before.
        if(cursor.moveToPosition(position)) {
            L.log();
            String directionTag = cursor.getString(cursor.getColumnIndex("name"));
            String directionTitle = cursor.getString(cursor.getColumnIndex("title"));
            String directionSubtitle1 = cursor.getString(cursor.getColumnIndex("tag"));
            String branchName = cursor.getString(cursor.getColumnIndex("branch"));
            // The returned name picks the icon from the holder's map. A name that is not one of
            // the nine keys gives a null bitmap, which clears the image.
            String directionName = Helper.getDirectionNameForDirection(directionTag, directionTitle);
            holder.textViewTitle.setText(directionTitle);
            holder.textViewSubTitle.setText(branchName);
            holder.textViewSubTitle1.setText(directionSubtitle1);
            holder.textViewSubTitle2.setText(directionTag);
            holder.directionIconImage.setImageBitmap(holder.directionBackgroundBitmaps.get(directionName));
            holder.directionIconImage.setContentDescription(directionName);
            // The colour is set on every bind because holders are recycled: a checked row is grey
            // and any other row is white.
            holder.cardview.setCardBackgroundColor(checkedItemsPositions.get(position, -1) == -1 ? Color.WHITE : Color.parseColor("#dddddd"));
        }
    }

    @Override
    @SuppressLint("NewApi")
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_direction_item_view, viewGroup, false);
        MyViewHolder vh = new MyViewHolder(view);
        int circleColor = Color.parseColor("#dddddd");
        HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
        // Each new holder renders its own nine circular icons with radius 52 and the same grey.
        // The "none" key gets an empty label.
        int radius = 52;
        bitmaps.put("north", BitmapHelper.getCroppedCircularDirectionBitmap(viewGroup.getContext(), radius, circleColor, "n"));
        bitmaps.put("south", BitmapHelper.getCroppedCircularDirectionBitmap(viewGroup.getContext(), radius, circleColor, "s"));
        bitmaps.put("east", BitmapHelper.getCroppedCircularDirectionBitmap(viewGroup.getContext(), radius, circleColor, "e"));
        bitmaps.put("west", BitmapHelper.getCroppedCircularDirectionBitmap(viewGroup.getContext(), radius, circleColor, "w"));
        bitmaps.put("clockwise", BitmapHelper.getCroppedCircularDirectionBitmap(viewGroup.getContext(), radius, circleColor, "cw"));
        bitmaps.put("counterclockwise", BitmapHelper.getCroppedCircularDirectionBitmap(viewGroup.getContext(), radius, circleColor, "ccw"));
        bitmaps.put("inbound", BitmapHelper.getCroppedCircularDirectionBitmap(viewGroup.getContext(), radius, circleColor, "i"));
        bitmaps.put("outbound", BitmapHelper.getCroppedCircularDirectionBitmap(viewGroup.getContext(), radius, circleColor, "o"));
        bitmaps.put("none", BitmapHelper.getCroppedCircularDirectionBitmap(viewGroup.getContext(), radius, circleColor, ""));
        vh.directionBackgroundBitmaps = bitmaps;

        return vh;
    }

    /**
     * SparseIntArray keeps its keys sorted, so ids come out in ascending position order. For
     * example, checking position 4 and then position 1 gives [id(1), id(4)]. Each lookup moves the
     * cursor.
     */
    public List<Long> getSelectedIds() {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < checkedItemsPositions.size(); i++) {
            long id = getItemId(checkedItemsPositions.keyAt(i));
            ids.add(id);
        }
        return ids;
    }

    public void clearSelections() {
        // Every row is rebound so that each checked background goes back to white.
        checkedItemsPositions.clear();
        notifyDataSetChanged();
    }

    //*****************MyViewHolder
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView directionIconImage;
        public TextView  textViewTitle, textViewSubTitle, textViewSubTitle1, textViewSubTitle2;
        public HashMap<String, Bitmap> directionBackgroundBitmaps = new HashMap<>();
        private CardView cardview;
        public MyViewHolder(View view) {
            super(view);
            directionIconImage = (ImageView) view.findViewById(R.id.directionIconImageView);
            textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            textViewSubTitle = (TextView) view.findViewById(R.id.textViewSubtitle);
            textViewSubTitle1 = (TextView) view.findViewById(R.id.textViewSubtitle1);
            textViewSubTitle2 = (TextView) view.findViewById(R.id.textViewSubtitle2);
            cardview = (CardView) view.findViewById(R.id.cardview);
            // The card and the icon share one listener, and onClick tells them apart by view id.
            cardview.setOnClickListener(onClickListener);
            cardview.setOnLongClickListener(onLongClickListener);
            directionIconImage.setOnClickListener(onClickListener);
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                L.log();
                int position = MyViewHolder.this.getAdapterPosition();
                L.log(" position=" + position);
                // The holder's own stable id is used, so the cursor is not moved here.
                long itemId = MyViewHolder.this.getItemId();
                if (view.getId() == R.id.directionIconImageView) {
                    L.log();
                    toggleSelection(position, itemId);
                } else if (checkedItemsPositions.size() == 0) {
                    L.log();
                    myRecyclerAdapterListener.onDirectionSelected(itemId);
                } else {
                    // a tap with directions checked goes on with those and the tapped one
                    if (checkedItemsPositions.get(position, -1) == -1) {
                        // The tapped card is added only when it is unchecked, because toggling a
                        // card that is already checked would remove it from the batch.
                        toggleSelection(position, itemId);
                    }
                    // The ids must be collected before clearSelections, which empties the map they
                    // are read from.
                    List<Long> ids = getSelectedIds();
                    long[] directionIds = new long[ids.size()];
                    for (int i = 0; i < directionIds.length; i++) {
                        directionIds[i] = ids.get(i);
                    }
                    clearSelections();
                    myRecyclerAdapterListener.onDirectionsSelected(directionIds);
                }
            }
        };

        private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                L.log();
                int position = MyViewHolder.this.getAdapterPosition();
                // Here the id is read through the adapter, which moves the shared cursor to this
                // position.
                long itemId = DirectionsRecyclerAdapter.this.getItemId(position);
                L.log("itemId=" + itemId + " position=" + position);
                toggleSelection(position, itemId);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        };

        /**
         * Adds the position when it is absent and removes it when present. A long press on
         * position 2 checks it, and a second long press unchecks it.
         */
        private void toggleSelection(int pos, long itemId) {

            if (checkedItemsPositions.get(pos, -1) == -1) {
                checkedItemsPositions.put(pos, (int) itemId);
            } else {
                checkedItemsPositions.delete(pos);
            }
            // Only the changed row is rebound, so only its background colour updates.
            notifyItemChanged(pos);
        }
    }
    //***************************interface
    public interface MyRecyclerAdapterListener {
        /**
         * Sent for a plain tap on a card while nothing is checked.
         */
        void onDirectionSelected(long directionId);
        /**
         * Sent with the checked ids in ascending position order, including the card just tapped.
         */
        void onDirectionsSelected(long[] directionIds);
    }
}
