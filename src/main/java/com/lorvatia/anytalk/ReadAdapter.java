/*
 * Binds ReadInfo rows into the readlist layout and reuses convertView when it is given. Each row
 * shows the user name, coloured by score, a class label from ReadViewActivity.getClassByScore, the
 * content text, a profile image from AsyncImageLoader, the listen and up counts, and a
 * one-to-three-star difficulty icon.
 */
package com.lorvatia.anytalk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ReadAdapter extends ArrayAdapter<ReadInfo> {

	/**
	 * This is the same list handed to the superclass, so rows appended to it and followed by
	 * notifyDataSetChanged appear without a new adapter.
	 */
	private List<ReadInfo> items;
	private LayoutInflater mInflater;
	private Context context;
	private AsyncImageLoader asyncImageLoader;

	public ReadAdapter(Context context, int textViewResourceId,
			List<ReadInfo> items) {
		super(context, textViewResourceId, items);
		this.mInflater = LayoutInflater.from(context);
		this.items = items;
		this.asyncImageLoader = new AsyncImageLoader();
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			// Views are reused, so every field below is set on each call to overwrite values left
			// by a previous row.
			view = mInflater.inflate(R.layout.readlist, null);
		}

		ReadInfo li = items.get(position);
		if (li != null) {
			TextView tvName = (TextView) view.findViewById(R.id.tvName);
			
			// A score above 100 shows the name in light red; 100 or less shows it in black.
			if(li.getScore()>100){
				tvName.setTextColor(Color.rgb(255, 150, 150));
			}else{
				tvName.setTextColor(Color.rgb(0, 0, 0));
			}
			tvName.setText(li.getUname());

			int iScore = li.getScore();
			String strClass = "("+ReadViewActivity.getClassByScore(getContext(), iScore)+")";
			TextView tvClass = (TextView) view.findViewById(R.id.tvClass);
			tvClass.setText(strClass);

			String strMsg = li.getContent().trim();
			TextView tvMsg = (TextView) view.findViewById(R.id.tvMsg);
			if (strMsg != null && strMsg.length() > 0) {
				tvMsg.setText(strMsg);
			} else {
				tvMsg.setText("");
			}

			ImageView ivProfile = (ImageView) view.findViewById(R.id.ivProfile);
			// A placeholder tag replaces any image name left from a previous row, so a late image
			// load cannot match this view.
			ivProfile.setTag("000000");
			final String imgName = li.getUimg();
			ivProfile.setImageResource(R.drawable.pic);

			if (imgName.trim().length() > 0) {
				// The callback finds the view by this tag; if the row has since been bound to
				// another image, the tag no longer matches and the late drawable is dropped.
				ivProfile.setTag(imgName);

				// Preload download picture
				final View vTmp = view;
				Drawable cachedImage = asyncImageLoader.loadDrawable(context,
						imgName, new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) vTmp
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null
										&& imageDrawable != null) {
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});

				// A drawable returned at once is shown now; on null the default picture stays
				// until the callback, if any, sets one.
				if (cachedImage == null) {
					ivProfile.setImageResource(R.drawable.pic);
				} else {
					ivProfile.setImageDrawable(cachedImage);
				}
			} // if
			
			TextView tvListen = (TextView) view.findViewById(R.id.tvListen);
			tvListen.setText(li.getListen() + context.getString(R.string.listen));
			
			TextView tvUp = (TextView) view.findViewById(R.id.tvUp);
			tvUp.setText(li.getUp() + context.getString(R.string.hasup));
						
			ImageView ivDifficult=(ImageView) view.findViewById(R.id.ivDifficult);
			int iDifficult = li.getDifficult();
			// Values 1 and 2 map to one and two stars; any other value, including 0, shows three
			// stars.
			if (iDifficult == 1) {
				ivDifficult.setImageResource(R.drawable.onestar);
			} else if (iDifficult == 2) {
				ivDifficult.setImageResource(R.drawable.twostar);
			} else {
				ivDifficult.setImageResource(R.drawable.threestar);
			}

		}

		return view;
	}

}
