/*
 * Spinner adapter over a list of LocationModel entries that fills both the closed spinner and its
 * drop-down list from the same layout resource, putting the name in option_tag and the id in
 * option_id. The two differ only in the option_margin view, which is shown in drop-down rows and
 * hidden in the closed view. setSelected turns an id into the index the spinner needs for
 * setSelection.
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
import com.quameto.android.pos.model.LocationModel;

import java.util.List;

public class LocationListValueAdapter extends ArrayAdapter<LocationModel> implements SpinnerAdapter {

    public static final String TAG = "AttrListValueAdapter";

    private Context mContext;
    List<LocationModel> mValues;

    int mResource;

    public LocationListValueAdapter(Context context, int resource, int textViewResourceId, List<LocationModel> values) {
        super(context, resource, textViewResourceId, values);
        mContext = context;
        mResource = resource;
        mValues = values;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        Log.i(TAG, "getDropDownView(): "+position);

        View v = convertView;
        // The margin visibility is set only when a row is first inflated; a recycled convertView
        // keeps whatever visibility it was inflated with.
        if(convertView == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(mResource, parent, false);

            TextView view = (TextView) v.findViewById(R.id.option_margin);
            view.setVisibility(View.VISIBLE);

        }

        LocationModel item = mValues.get(position);
        TextView tv = (TextView) v.findViewById(R.id.option_tag);
        tv.setText(item.getName());
        tv = (TextView) v.findViewById(R.id.option_id);
        // Concatenating with an empty string turns the id into text before it reaches setText.
        tv.setText(""+item.getId());

        return v;
    }

    public View getView(int position, View convertView, ViewGroup parent) {


        Log.i(TAG, "getView(): "+position);

        View v = convertView;
        if(convertView == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(mResource, parent, false);

            TextView view = (TextView) v.findViewById(R.id.option_margin);
            view.setVisibility(View.GONE);
        }

        LocationModel item = mValues.get(position);
        TextView tv = (TextView) v.findViewById(R.id.option_tag);
        tv.setText(item.getName());

        tv = (TextView) v.findViewById(R.id.option_id);
        tv.setText(""+item.getId());

        return v;
    }

    /**
     * Linear search by id that returns the first match. An id not in the list gives 0, the same as
     * the first entry, so callers can't tell a miss from a match at the start.
     */
    public int setSelected(String selected) {
        Log.i(TAG, "set Selected: "+selected);
        for(int i=0;i<mValues.size();i++){
            final LocationModel cItem = mValues.get(i);
            Log.i(TAG, "c id: "+cItem.getId());
            if(cItem.getId().equals(selected)){
                return i;
            }
        }
        return 0;
    }
}
