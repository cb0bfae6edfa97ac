/*
 * Turns a list of SubSubjectInfo into rows of the subsubjectlist layout, showing only each entry's
 * title and reusing recycled row views.
 */
package com.lorvatia.anytalk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SubSubjectAdapter extends ArrayAdapter<SubSubjectInfo> {

	private LayoutInflater mInflater;
	private List<SubSubjectInfo> items;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Rows are inflated from subsubjectlist, so the textViewResourceId passed to super is
			// not used for display.
			view = mInflater.inflate(R.layout.subsubjectlist, null);
		}

		SubSubjectInfo li = items.get(position);
		if (li != null) {
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			tvTitle.setText(li.getTitle());
		}
		return view;
	}

	public SubSubjectAdapter(Context context, int textViewResourceId, List<SubSubjectInfo> items) {
		super(context, textViewResourceId, items);
		mInflater = LayoutInflater.from(context);
		// This is the same list object given to super, so both see the same entries.
		this.items = items;
	}
}
