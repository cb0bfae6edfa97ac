/*
 * Builds list rows for subjects, showing each title and an image loaded through AsyncImageLoader.
 * Each row's ImageView is tagged with the image's full URL. When a load finishes, the callback
 * finds the view by that tag, so a row reused for another subject does not take an outdated
 * picture. The loading drawable shows until the image arrives, or always when a subject has no
 * image.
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

public class SubjectAdapter extends ArrayAdapter<SubjectInfo> {

	private LayoutInflater mInflater;  
	private List<SubjectInfo> items;  
	private AsyncImageLoader asyncImageLoader;
	private Context context;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		View view = convertView;
        if (view == null) {
        	// Recycled rows are reused; a row is inflated only when none is offered.
        	view = mInflater.inflate(R.layout.subjectlist, null);	
        }
        
		SubjectInfo li=items.get(position);
		
		if (li != null) {
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);	
			tvTitle.setText(li.getTitle());
        	
			ImageView ivSubject = (ImageView) view.findViewById(R.id.ivSubject);
			// Resetting the tag stops a reused row from matching a callback for the image of its
			// earlier subject.
			ivSubject.setTag("000000");
			
			String strPic=li.getImgPath();
            // A blank or whitespace-only path skips loading and shows the placeholder.
            if (strPic.trim().length()>0) {
            	// For example, "a.png" becomes GlobalConfig.imgDir + "a.png"; this full string is
            	// both the tag and the key passed to the loader.
            	strPic=GlobalConfig.imgDir+strPic;
    			ivSubject.setTag(strPic);
    			View vTmp = view;
    			
    			Drawable cachedImage = asyncImageLoader.loadDrawable(context, strPic, new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						// If the row has since been tagged with a different URL, findViewWithTag
						// returns null and the drawable is ignored.
						ImageView imageViewByTag = (ImageView) vTmp.findViewWithTag(imageUrl);

		     			if(imageViewByTag != null&&imageDrawable!=null){
		     				imageViewByTag.setImageDrawable(imageDrawable);
		     			}
					}               	
                });  
            	
            	// A non-null result is shown at once; null shows the placeholder until the
            	// callback sets the image.
            	if(cachedImage == null){
            		ivSubject.setImageResource(R.drawable.loading);  
             	}
             	else{
             		ivSubject.setImageDrawable(cachedImage);  
             	}
            }
            else {
            	ivSubject.setImageResource(R.drawable.loading);
            }
		}
        return view; 
    } 
	
	/**
	 * The same list is kept for getView and handed to ArrayAdapter for counting rows.
	 */
	public SubjectAdapter(Context context, int textViewResourceId, List<SubjectInfo> items) {  
		super(context, textViewResourceId, items);  
		mInflater = LayoutInflater.from(context);  
		this.items = items; 
		// One loader per adapter, shared by all its rows.
		asyncImageLoader = new AsyncImageLoader();
		this.context=context;
	}  
}
