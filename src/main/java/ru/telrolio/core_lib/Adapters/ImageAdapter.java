/*
 * Feeds a list of bitmaps to a Gallery, one ImageView per item. addPic and setArray change the
 * list and call notifyDataSetChanged so the Gallery redraws, and getView shows the bitmap at the
 * given position.
 */
package ru.telrolio.core_lib.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Bitmaps for a Gallery, one ImageView each.
 */
public class ImageAdapter extends BaseAdapter {
    private final Context ctx;
    private ArrayList<Bitmap> pics = new ArrayList<>();

    public ImageAdapter(Context context) {
        ctx = context;
    }

    public void addPic(Bitmap pic) {
        pics.add(pic);
        notifyDataSetChanged();
    }

    /**
     * This returns the live list, not a copy, so changes made through it show only after
     * notifyDataSetChanged is called.
     */
    public ArrayList<Bitmap> getArray() {
        return pics;
    }

    public void setArray(ArrayList<Bitmap> array) {
        // A null array becomes an empty list, so getCount and getView never see null.
        pics = array == null ? new ArrayList<>() : array;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public Object getItem(int position) {
        return pics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the index, so an item's id changes when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is an ImageView. Its bitmap, scale type and params
        // are set again on every call.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ctx);
        view.setImageBitmap(pics.get(position));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.MATCH_PARENT));
        return view;
    }
}
