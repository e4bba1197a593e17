/*
 * Shows PHAttr entries in a RecyclerView, each row holding the attribute name and a Spinner of its
 * values backed by AttrListValueAdapter. Picking a spinner entry writes that PHAttrValue back into
 * the attribute with setSelected, and an empty choice sets it to null, so the model list carries
 * the user's selections. At most three attributes are shown. setStores only swaps the list
 * reference and does not notify the view.
 */
package com.quameto.android.pos.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.R;
import com.quameto.android.pos.model.identification.PHAttr;
import com.quameto.android.pos.model.identification.PHAttrValue;

import java.util.List;

public class AttrListAdapter
        extends RecyclerView.Adapter<AttrListAdapter.ViewHolder> {
    public final static String TAG = "AttrListAdapter";
    /**
     * Attributes from setStores; getItemCount hides any past the third.
     */
    List<PHAttr> models;
    /**
     * Context given to each row's spinner adapter.
     */
    private Context mContext;

    // provide a reference to the views for each data item
    // complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);

        }
    }

    @Override
    public synchronized void onBindViewHolder(ViewHolder holder, final int position) {
        // No bounds check here; positions come from getItemCount, which keeps them below both the
        // list size and three.
        final PHAttr attribute = models.get(position);

        LinearLayout vMainView = (LinearLayout) holder.itemView.findViewById(R.id.attr_line);
        TextView vNameView = (TextView) holder.itemView.findViewById(R.id.attr_name);
        TextView vIdView = (TextView) holder.itemView.findViewById(R.id.attr_id);

        // A fresh value adapter is built on every bind, so a recycled row's spinner lists the
        // values of the attribute now bound, not the previous one.
        AttrListValueAdapter adapter = new AttrListValueAdapter(
                this.mContext,
                R.layout.simple_dropdown_line,
                R.id.option_tag,
                attribute.getValues());

        Spinner vSpinneView = (Spinner) holder.itemView.findViewById(R.id.attr_value);
        vSpinneView.setAdapter(adapter);

        vNameView.setText(attribute.getName());

        // The listener is replaced on every bind so a recycled spinner writes into the current
        // attribute. The spinner position indexes attribute.getValues(), the same list backing the
        // spinner adapter, so choosing the second entry stores getValues().get(1).
        vSpinneView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.i(AttrListAdapter.TAG,"Item clicked: "+position+" :: "+id);
                attribute.setSelected(attribute.getValues().get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Log.i(AttrListAdapter.TAG,"onNothingSelected");
                attribute.setSelected(null);
            }

        });

    }
    @Override
    public synchronized AttrListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_attr, parent, false);

        AttrListAdapter.ViewHolder vh = new AttrListAdapter.ViewHolder(v);
        return vh;
    }
    public AttrListAdapter(Context context) {
        this.mContext=context;
    }


    /**
     * Caps the row count: five attributes give 3 rows, two give 2, null gives 0.
     */
    @Override
    public synchronized int getItemCount() {
        if (models==null)
            return 0;
        if (models.size()>3)
            return 3;
        return models.size();
    }

    public void setStores(List<PHAttr> _models) {
        models=_models;
    }
}
