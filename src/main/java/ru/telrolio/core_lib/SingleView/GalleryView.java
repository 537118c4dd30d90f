/*
 * Horizontal layout holding a Gallery of bitmaps backed by an ImageAdapter, plus a placeholder
 * image used as the Gallery's empty view. The public methods forward to the adapter for the bitmap
 * list and to the Gallery for the selected position.
 */
package ru.telrolio.core_lib.SingleView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.telrolio.core_lib.Adapters.ImageAdapter;

public class GalleryView extends LinearLayout {
	
	Gallery galleryPhoto;

	public GalleryView(Context context, AttributeSet attr) {
		super(context, attr);
		
		LayoutParams params = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		
		ImageView imagePreview = new ImageView(context);
		
		imagePreview.setBackgroundResource(android.R.drawable.editbox_background);
		imagePreview.setScaleType(ImageView.ScaleType.CENTER);
		imagePreview.setImageResource(android.R.drawable.ic_menu_gallery);
		imagePreview.setVisibility(GONE);
		
		galleryPhoto = new Gallery(context);
		galleryPhoto.setBackgroundResource(android.R.drawable.editbox_background);
		// As the empty view, the placeholder starts GONE, and the Gallery shows it while the
		// adapter has no items.
		galleryPhoto.setEmptyView(imagePreview);
		galleryPhoto.setAdapter(new ImageAdapter(context));
		
		addView(galleryPhoto, params);
		addView(imagePreview, params);
	}
	
	/**
	 * Appends the bitmap and selects it, since the new last item sits at size() - 1.
	 */
	public void add(Bitmap pic)
	{
		((ImageAdapter)galleryPhoto.getAdapter()).addPic(pic);
		galleryPhoto.setSelection(size()-1);
	}

	public int size()
	{
		return galleryPhoto.getAdapter().getCount();
	}
	
	/**
	 * Casts the adapter item to Bitmap; index must lie between 0 and size() - 1.
	 */
	public Bitmap get(int index)
	{				
		return (Bitmap) galleryPhoto.getAdapter().getItem(index);
	}
	
	public ArrayList<Bitmap> getArray()
	{
		return ((ImageAdapter)galleryPhoto.getAdapter()).getArray();		
	}
	
	public void setArray(ArrayList<Bitmap> array)
	{
		((ImageAdapter)galleryPhoto.getAdapter()).setArray(array);
	}
	
	public int getIndex()
	{
		return galleryPhoto.getSelectedItemPosition();
	}
	
	public void setIndex(int index)
	{
		galleryPhoto.setSelection(index);
	}
}
