/*
 * Adapts a list of PHAttrValue to a Spinner, showing each value's text and id from one layout for
 * both the closed spinner and its dropdown. The two views differ only in the option_margin view,
 * shown in dropdown rows and hidden in the closed view. The list is handed both to ArrayAdapter
 * and to mValues, so the superclass count and the positions read here refer to the same entries.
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
import com.quameto.android.pos.model.identification.PHAttrValue;

import java.util.List;

public class AttrListValueAdapter extends ArrayAdapter<PHAttrValue> implements SpinnerAdapter {
    public final static String TAG = "AttrListValueAdapter";
    private Context mContext;
    /**
     * Same list as the one passed to the superclass, so positions below its count are valid here.
     */
    List<PHAttrValue> mValues;
    /**
     * Layout inflated for both the dropdown rows and the closed view.
     */
    int mResource;

    public AttrListValueAdapter(Context context,
                                        int layoutResourceId,
                                        int textViewResourceId,
                                        List<PHAttrValue> objects
                                        ) {
        // call the super class's constructor.
        super(context, layoutResourceId, textViewResourceId, objects);
        mContext=context;
        mResource = layoutResourceId;
        mValues = objects;
    }

    /**
     * Builds one row of the open dropdown.
     */
    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent){
        // create a new view of my layout and inflate it in the row
        Log.i(TAG, "getDropDownView(): "+position);
        View resultView;
        // The margin is made visible only on freshly inflated rows; a reused convertView keeps
        // whatever visibility it was inflated with.
        if (convertView==null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resultView = inflater.inflate(mResource, parent, false);
            TextView margin = (TextView)resultView.findViewById(R.id.option_margin);
            margin.setVisibility(View.VISIBLE);
        } else {
            resultView = convertView;
        }

        PHAttrValue cur =mValues.get(position);

        TextView tag = (TextView)resultView.findViewById(R.id.option_tag);
        tag.setText(cur.getValue());
        TextView id = (TextView)resultView.findViewById(R.id.option_id);
        // Concatenation converts the id to text whatever its type.
        id.setText(""+cur.getId());

        return resultView;
    }

    /**
     * Builds the closed spinner's view of the selected value; same steps as getDropDownView except
     * the margin is hidden.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        // create a new view of my layout and inflate it in the row
        Log.i(TAG, "getView(): "+position);
        View resultView;
        if (convertView==null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resultView = inflater.inflate(mResource, parent, false);
            TextView margin = (TextView)resultView.findViewById(R.id.option_margin);
            margin.setVisibility(View.GONE);
        } else {
            resultView = convertView;
        }

        PHAttrValue cur =mValues.get(position);

        final TextView tag = (TextView)resultView.findViewById(R.id.option_tag);
        tag.setText(cur.getValue());
        TextView id = (TextView)resultView.findViewById(R.id.option_id);
        id.setText(""+cur.getId());

        return resultView;
    }
}
