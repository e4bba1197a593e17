/*
 * Adapts a list of FinalCustomerModel entries for a spinner, showing each entry's name and id. The
 * closed spinner comes from getView, which hides the margin and appends a down-pointing triangle
 * to the name. The open list comes from getDropDownView with the margin shown. setSelected turns
 * an id into the row index to select.
 */
package com.quameto.android.pos.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.quameto.android.pos.R;
import com.quameto.android.pos.model.FinalCustomerModel;

import java.util.List;

public class FinalCustomerListValueAdapter extends ArrayAdapter<FinalCustomerModel> implements SpinnerAdapter {
	public static final String TAG = "AttrListValueAdapter";
	
	private Context mContext;
	int mResource;
	List<FinalCustomerModel> mValues;
	
	/**
	 * The layout is kept in mResource and inflated by both view methods for each new row; objects
	 * is kept as the list read by position.
	 */
	public FinalCustomerListValueAdapter(Context ctx, int layout, int id, List<FinalCustomerModel> objects) {
		super(ctx, layout, id, objects);
		mContext = ctx;
		mResource = layout;
		mValues = objects;
		
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "getDropDownView(): " +position);
        View row = convertView;

        if (null == row){
	        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(mResource, parent, false);
	        // The margin is only shown in the drop-down list
	        TextView margin = (TextView) row.findViewById(R.id.option_margin);
	        margin.setVisibility(View.VISIBLE);
        }

        FinalCustomerModel cv = mValues.get(position);
        
        TextView tv = (TextView) row.findViewById(R.id.option_tag);
        tv.setText(cv.getName());

        tv = (TextView) row.findViewById(R.id.option_id);
        // Concatenating with "" turns the id into text for setText.
        tv.setText(""+cv.getId());

        return row;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "getView(): " +position);
        View row = convertView;
        if (null == row){
	        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(mResource, parent, false);
	        TextView margin = (TextView) row.findViewById(R.id.option_margin);
	        // Set only when a row is first inflated, so a reused convertView keeps the margin
	        // state it was created with.
	        margin.setVisibility(View.GONE);
        }

        FinalCustomerModel cv = mValues.get(position);
        
        TextView tv = (TextView) row.findViewById(R.id.option_tag);
        // The appended triangle marks the closed spinner as expandable; the drop-down rows show
        // the plain name.
        tv.setText(cv.getName() + " \u25BC");

        tv = (TextView) row.findViewById(R.id.option_id);
        tv.setText(""+cv.getId());

        return row;
	}


	/**
	 * Scans the ids in order and returns the index of the first match, or 0 when none matches, so
	 * a miss selects the first row. Example: with ids "7" and "12", "12" gives 1 and "99" gives 0.
	 */
	public int setSelected(String id) {
		Log.i(TAG, "set Selected: " + id);
		for (int i=0; i<mValues.size(); i++) {
			FinalCustomerModel cv = mValues.get(i);
			Log.i(TAG, "c id: " + cv.getId());
			if (cv.getId().equals(id)) {
				return i;
			}
		}
		return 0;
	}

}
