/*
 * Supplies spinner rows for a list of WorkBatchModel items, inflating the same layout for the
 * closed spinner and for its dropdown. Both views write the item's name into option_tag and its id
 * as text into option_id. The closed view adds a down-arrow character and hides option_margin,
 * while dropdown rows show it. setSelected turns an id back into a list position for the caller to
 * apply.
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
import com.quameto.android.pos.model.WorkBatchModel;

import java.util.List;

public class WorkBatchListValueAdapter extends ArrayAdapter<WorkBatchModel> implements SpinnerAdapter {
    public static final String TAG = "AttrListValueAdapter";
    private Context mContext;
    int mResource;

    /**
     * The list passed to the constructor; both views read items by position from it, so positions
     * here match the positions the spinner asks for.
     */
    List<WorkBatchModel> mValues;
    public WorkBatchListValueAdapter(Context context, int resource, int textViewResourceId, List<WorkBatchModel> objects) {
        super(context, resource, textViewResourceId, objects);
        this.mContext = context;
        this.mResource = resource;
        this.mValues = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Log.i(TAG, "getDropDownView(): " + position);
        View itemView = convertView;
        // option_margin visibility is set only when a fresh view is inflated; a recycled
        // convertView keeps the visibility it already had.
        if(itemView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(mResource,parent,false);
            TextView margin = (TextView) itemView.findViewById(R.id.option_margin);
            margin.setVisibility(View.VISIBLE);
        }
        WorkBatchModel option = mValues.get(position);
        TextView keyTextView = (TextView) itemView.findViewById(R.id.option_tag);
        keyTextView.setText(option.getName());

        TextView idTextView = (TextView) itemView.findViewById(R.id.option_id);
        // Concatenating with an empty string turns the id into its text form for setText.
        idTextView.setText("" + option.getId());

        return itemView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i(TAG, "getView(): " + position);
        View itemView = convertView;
        if(itemView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(mResource,parent,false);
            TextView margin = (TextView) itemView.findViewById(R.id.option_margin);
            margin.setVisibility(View.GONE);
        }

        WorkBatchModel option = mValues.get(position);
        TextView keyTextView = (TextView) itemView.findViewById(R.id.option_tag);
        // The arrow is appended only in the closed view, so dropdown rows show the bare name.
        keyTextView.setText(option.getName() + " " + "\u25BC");

        TextView idTextView = (TextView) itemView.findViewById(R.id.option_id);
        idTextView.setText("" + option.getId());

        return itemView;
    }

    /**
     * Scans the list in order and returns the index of the first item whose id equals the
     * argument. For ids [7, 9, 12] and "9" it returns 1. With no match, or an empty list, it
     * returns 0, which selects the first row. Nothing is selected here; the caller must use the
     * returned index.
     */
    public int setSelected(String optionValueId) {
        Log.i(TAG, "set Selected: " + optionValueId);
        for(int i = 0; i < mValues.size(); i++) {
            WorkBatchModel c = mValues.get(i);
            Log.i(TAG, "c id: " + c.getId());
            if(c.getId().equals(optionValueId)) {
                return i;
            }

        }
        return 0;
    }

}
