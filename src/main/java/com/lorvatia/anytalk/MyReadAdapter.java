/*
 * Turns each ReadInfo in the list into a row of the myreadlist layout, showing its name, content,
 * listen and like counts, a difficulty star image and a picture fetched through AsyncImageLoader.
 * The picture view is tagged with its image URL so that a loader callback can find the view again,
 * and a callback that finishes after the row was reused for another item finds no view with that
 * tag and leaves the row alone.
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

public class MyReadAdapter extends ArrayAdapter<ReadInfo>
{
	/**
	 * Kept so getView can inflate rows without looking up the inflater again for each row.
	 */
	private LayoutInflater mInflater;
	private List<ReadInfo> items;
	private AsyncImageLoader asyncImageLoader;
	private Context context;

	public MyReadAdapter(Context mcontext, int textViewResourceId,
			List<ReadInfo> objects)
	{
		super(mcontext, textViewResourceId, objects);
		mInflater = LayoutInflater.from(mcontext);
		items = objects;
		asyncImageLoader = new AsyncImageLoader();
		context = mcontext;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// A recycled row is reused as is, so every field below is set again on each call to clear
		// values left over from its previous item.
		if (v == null)
		{
			v = mInflater.inflate(R.layout.myreadlist, null);

		}
		ReadInfo li = items.get(position);
		if (li != null)
		{
			
			TextView tvName = (TextView) v.findViewById(R.id.tvName);
			tvName.setText(li.getFname());
			
			TextView tvContent = (TextView) v.findViewById(R.id.tvContent);
			tvContent.setText(li.getContent());


			// 获取上传照片
			ImageView ivProfile = (ImageView) v.findViewById(R.id.ivProfile);
			// Resets the tag and picture first, so a reused row stops matching a callback for its
			// old URL and shows the default picture if this item has none.
			ivProfile.setTag("000000");
			ivProfile.setImageResource(R.drawable.pic);
			String strPic = li.getFimg();
			if (strPic != null && strPic.trim().length() > 0)
			{
				ivProfile.setTag(strPic);
				final View vTmp = v;
				// A non-null return is shown at once; otherwise the default picture stays until
				// the callback finds the view still tagged with this URL.
				Drawable cachedImage = asyncImageLoader.loadDrawable(context,
						strPic, new AsyncImageLoader.ImageCallback()
						{

							public void imageLoaded(Drawable imageDrawable,
									String imageUrl)
							{
								ImageView imageViewByTag = (ImageView) vTmp
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null
										&& imageDrawable != null)
								{
									imageViewByTag
											.setImageDrawable(imageDrawable);
								}
							}
						});
				if (cachedImage == null)
				{
					ivProfile.setImageResource(R.drawable.pic);
				}
				else
				{
					ivProfile.setImageDrawable(cachedImage);
				}
			}

			//获取听的次数
			TextView tvListen = (TextView) v.findViewById(R.id.tvListen);
			tvListen.setText(li.getListen() + context.getString(R.string.listen));
			
			//获取赞的次数
			TextView tvUp = (TextView) v.findViewById(R.id.tvUp);
			tvUp.setText(li.getUp() + context.getString(R.string.hasup));
			
			ImageView ivDifficult = (ImageView) v.findViewById(R.id.ivDifficult);			
			int iDifficult = li.getDifficult();
			// Difficulty 1 shows one star, 2 shows two, and any other value, such as 0 or 5, shows
			// three.
			if (iDifficult == 1)
				ivDifficult.setImageResource(R.drawable.onestar);
			else if (iDifficult == 2)
				ivDifficult.setImageResource(R.drawable.twostar);
			else
				ivDifficult.setImageResource(R.drawable.threestar);
		}
		return v;
	}
}
