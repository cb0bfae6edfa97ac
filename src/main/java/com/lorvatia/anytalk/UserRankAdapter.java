/*
 * Adapter that draws each UserInfo in liList as a row with the name, a class label and total
 * score, the signature or a placeholder, and an avatar. Row views are reused through convertView.
 * The avatar ImageView is tagged with its image URL, so an image that loads later is placed only
 * if the row still carries that URL.
 */
package com.lorvatia.anytalk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class UserRankAdapter extends ArrayAdapter<UserInfo>{
	private List<UserInfo> items;
	private LayoutInflater mInflater;
	/**
	 * One loader per adapter, and UserRankActivity builds a new adapter on each refresh.
	 */
	private AsyncImageLoader asyncImageLoader;
	private Context context; 
	
	public UserRankAdapter(Context context, int textViewResourceId, List<UserInfo> items) {
		super(context, textViewResourceId, items);
		mInflater = LayoutInflater.from(context);
		this.items=items;
		asyncImageLoader = new AsyncImageLoader();
		this.context=context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {				 
	   View view = convertView;
       
       // Inflates a row only when there is no recycled view to reuse.
       if (view == null) {
       	view = mInflater.inflate(R.layout.userranklist, null);
       }
       
       final UserInfo li = items.get(position);       
       if (li != null) {
       	TextView tvName = (TextView) view.findViewById(R.id.tvName);
       	tvName.setText(li.getName());       	
       	
       	//show class
       	int iScore=li.getScore();
       	String strClass=ReadViewActivity.getClassByScore(getContext(), iScore);
       	TextView tvClass = (TextView) view.findViewById(R.id.tvClass);
       	// Produces, for example, "<userclass>: <label>, <totalscore>: 120" for a score of 120.
       	tvClass.setText(this.context.getString(R.string.userclass)+": "+strClass+", "+this.context.getString(R.string.totalscore)+": "+String.valueOf(iScore));
       	
       	TextView tvMsg = (TextView) view.findViewById(R.id.tvMsg);
       	String strMsg=li.getSignature().trim();
		// Signatures that are empty after trimming show the str_nomsg placeholder.
		if(strMsg!=null && strMsg.length()>0){
			tvMsg.setText(strMsg);
		}else{
			tvMsg.setText(this.context.getString(R.string.str_nomsg));
		}
       	
       	final ImageView ivProfile=(ImageView)view.findViewById(R.id.ivProfile);    	
       	// The fixed tag clears any URL tag left on a recycled view; rows with an image path
       	// overwrite it just below.
       	ivProfile.setTag("000000");    	
       	
       	String strPic=li.getImg();
       	// The default picture shows first and stays whenever the image path is blank.
       	ivProfile.setImageResource(R.drawable.pic);
       	if(strPic.trim().length()>0){			       
			ivProfile.setTag(strPic);
			final View vTmp=view;
			// A non-null return is shown at once; otherwise the default picture stays and the
			// callback may set the image later.
			Drawable cachedImage = asyncImageLoader.loadDrawable(this.context, strPic, new AsyncImageLoader.ImageCallback() {

				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					// Looks the ImageView up by URL inside this row. If the row was rebound to
					// another user meanwhile, no view matches and the late image is dropped.
					ImageView imageViewByTag = (ImageView) vTmp.findViewWithTag(imageUrl);
					if (imageViewByTag != null && imageDrawable!=null) {
						imageViewByTag.setImageDrawable(imageDrawable);
					}
				}
			});
				
			if (cachedImage == null) {
				ivProfile.setImageResource(R.drawable.pic);
			}else{
				ivProfile.setImageDrawable(cachedImage);
			}
		}
       		       	
       }       
       return view;
	}

}
