/*
 * Binds each CommentInfo to a recycled commentlist row. Each row shows the name colored by score,
 * a class label from ReadViewActivity.getClassByScore, the date, the comment rendered from HTML, a
 * 1-based row number and a profile picture. A drawable the loader returns at once is shown right
 * away; otherwise the default pic stays until the callback finds the image view by its URL tag.
 */
package com.lorvatia.anytalk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<CommentInfo> {
	private List<CommentInfo> items;
	private LayoutInflater mInflater;
	/**
	 * One loader per adapter, shared by every row.
	 */
	private AsyncImageLoader asyncImageLoader;
	private Context context;
	
	public CommentAdapter(Context context, int textViewResourceId, List<CommentInfo> items) {
		super(context, textViewResourceId, items);
		this.mInflater = LayoutInflater.from(context);
		this.items = items;
		this.asyncImageLoader = new AsyncImageLoader();
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A row is inflated only when no recycled view is given, and a recycled row keeps its old
		// contents until the code below overwrites them.
		if (v == null) {
			v = mInflater.inflate(R.layout.commentlist, null);
		}
		
		CommentInfo li = items.get(position);
		if (li != null) {
			TextView tvName = (TextView) v.findViewById(R.id.tvName);
			// A score above 100 shows the name in light red; 100 or below shows it in black.
			if (li.getScore() > 100) {
				tvName.setTextColor(Color.rgb(255, 150, 150));
			} else {
				tvName.setTextColor(Color.rgb(0, 0, 0));
			}
			tvName.setText(li.getName());
			
			int iScore = li.getScore();
			String strClass = "("+ReadViewActivity.getClassByScore(this.getContext(), iScore)+")";
			TextView tvClass = (TextView) v.findViewById(R.id.tvClass);
			tvClass.setText(strClass);
	        
			TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
			tvDate.setText(String.valueOf(li.getDate()));
	        
			TextView tvComment = (TextView) v.findViewById(R.id.tvComment);
			tvComment.setText(Html.fromHtml(li.getComment()));
			
			TextView tvNum = (TextView) v.findViewById(R.id.tvNum);
			// Position 0 is shown as #1.
			tvNum.setText("#" + String.valueOf(position+1));
			
			ImageView ivProfile = (ImageView) v.findViewById(R.id.ivProfile);
			// The tag and image are reset before the URL check, so a recycled row cannot show, or
			// be matched by, the picture of an earlier row; a blank img keeps the default pic.
			ivProfile.setTag("000000");
			
			String strPic = li.getImg();
			ivProfile.setImageResource(R.drawable.pic);
			
			if (strPic.trim().length() > 0) {
				// tag the view with its image URL so the async callback can find it
				ivProfile.setTag(strPic);
				final View vTmp = v;
				Drawable cachedImage = asyncImageLoader.loadDrawable(context, strPic, new AsyncImageLoader.ImageCallback() {
				    @Override
				    public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				    	// The lookup searches this row by URL tag; if the row was reused for
				    	// another URL it finds nothing and the late image is dropped.
				    	ImageView imageViewByTag = (ImageView) vTmp.findViewWithTag(imageUrl);
				    	if (imageViewByTag != null && imageDrawable != null) {
				    		imageViewByTag.setImageDrawable(imageDrawable);
				    	}
				    }
				});
				
				// When the loader returns no drawable right away, the default pic is shown; the
				// callback may replace it later.
				if (cachedImage == null) {
					ivProfile.setImageResource(R.drawable.pic);
				} else {
					ivProfile.setImageDrawable(cachedImage);
				}
			}
		}
		
		return v;
	}
}
