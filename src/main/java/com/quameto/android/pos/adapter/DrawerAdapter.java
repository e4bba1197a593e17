/*
 * Feeds a navigation drawer list from a shared list of DrawerItem entries, hiding entries whose
 * features the POSApplication reports as disabled. getItemCount shrinks the row count, and
 * onBindViewHolder shifts each row position past the hidden entries, so both must skip the same
 * entries by the same amounts. Touch events and selectPosition record a pressed or selected index
 * and ask the view to rebind. Binding then paints the highlight and swaps the item's icon between
 * its normal and "_sec" drawable. Clicks go to a DrawerListener as the shifted data index.
 */
package com.quameto.android.pos.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.fragment.DrawerFragment;
import com.quameto.android.pos.fragment.DrawerListener;
import com.quameto.android.pos.ui.DrawerItem;

import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {
	public static final String TAG = "DrawerActivity";
	
	private List<DrawerItem> mData;
	private Context mContext;
	/**
	 * Index of the row being pressed, or -1 when none; set from touch events through
	 * touchPosition.
	 */
	private int mTouchedPosition = -1;
	/**
	 * Selected index, compared with data indices during binding; as an int field it starts at 0
	 * until selectPosition is called.
	 */
	private int mSelectedPosition;
	/**
	 * May be null; clicks are dropped until setNavigationDrawerCallbacks supplies a listener.
	 */
	private DrawerListener mNavigationDrawerCallbacks;
	
	public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public TextView textViewId;

        public ViewHolder(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.item_name);
            textViewId = (TextView) v.findViewById(R.id.item_id);
            // The id field exists in the row layout but is hidden as soon as the holder is built.
            textViewId.setVisibility(View.GONE);
        }
    }

	/**
	 * Maps the adapter position to a data index, then styles the row as highlighted when that index
	 * is selected or pressed.
	 */
	@Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
       int i = position;
        Log.i(TAG, "j: " + i + " :: " + getItemCount());
        // Map the visible position to the data index, skipping entries of disabled features
        if(!((POSApplication) mContext.getApplicationContext()).hasReset() && i >= DrawerFragment.DRAWER_RESET ) i++;
        if(!((POSApplication) mContext.getApplicationContext()).hasIdentification() && i >= DrawerFragment.DRAWER_IDENTIFICATION ) i++;
        // The backup test skips two entries, matching the 2 subtracted for backup in getItemCount.
        if(!((POSApplication) mContext.getApplicationContext()).hasBackup() && i >= DrawerFragment.DRAWER_BACKUP ) i+=2;
        if(!((POSApplication) mContext.getApplicationContext()).hasTesting() && i >= DrawerFragment.DRAWER_TESTING ) i++;
        if(!((POSApplication) mContext.getApplicationContext()).hasIOSDemo() && i >= DrawerFragment.DRAWER_IOSDEMO ) i++;

        // Final copy of the data index so the listeners below can capture it.
        final int itemPosition = i;
    	holder.textView.setText(mData.get(i).getText());
    	
        // Down marks this row pressed, and up or cancel clears it. These and move return false so
        // the click listener still receives the gesture; any other action returns true and is
        // consumed here.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int actionType = event.getAction();
                switch (actionType) {
                    case MotionEvent.ACTION_UP:
                        touchPosition(-1);
                        return false;
                    case MotionEvent.ACTION_DOWN:
                        touchPosition(itemPosition);
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                        touchPosition(-1);
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        return false;
                }
				return true;
			}
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNavigationDrawerCallbacks != null){
					// The listener receives the data index after skipping, not the adapter
					// position.
					mNavigationDrawerCallbacks.onItemSelected(itemPosition);
				}
			}
        });

        // Both indices are compared with the data index i, so selectPosition needs a data index
        // for the highlight to land on the intended entry.
        if(mSelectedPosition == i || mTouchedPosition == i){
            holder.itemView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.CP_Green));
            holder.textView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.white));
           // The icon is written into the shared DrawerItem, so the model keeps whichever drawable
           // was last bound; an index matching none of these constants keeps its current drawable.
           if(i == DrawerFragment.DRAWER_CONTACTS){
                    mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_contacts_sec));
            }else if(i == DrawerFragment.DRAWER_MULTIMEDIA){
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_multimedia_sec));
           }else if(i == DrawerFragment.DRAWER_RESET){
               mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_reset_sec));
           }else if(i == DrawerFragment.DRAWER_IOSDEMO){
               mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_iosdemo_sec));
           }else if(i == DrawerFragment.DRAWER_IDENTIFICATION){
               mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_identification_sec));
           }else if(i == DrawerFragment.DRAWER_TESTING){
               mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_testing_sec));
           }else if(i == DrawerFragment.DRAWER_BACKUP){
               mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_backup_sec));
           }else if(i == DrawerFragment.DRAWER_RESTORE){
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_restore_sec));
           }else if(i == DrawerFragment.DRAWER_WIFI){
               mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_wifi_sec));
           }else if(i == DrawerFragment.DRAWER_CONFIG){
               mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_settings_sec));
           }else if(i == DrawerFragment.DRAWER_HELP){
               mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_help_sec));
           }

           
        }else{
            // Color 0 is fully transparent, clearing any highlight left on a recycled row view.
            holder.itemView.setBackgroundColor(0);
            holder.textView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.CP_Green));
            if(i == DrawerFragment.DRAWER_CONTACTS) {
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_contacts));
            }else if(i == DrawerFragment.DRAWER_MULTIMEDIA) {
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_multimedia));
            }else if(i == DrawerFragment.DRAWER_RESET){
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_reset));
            }else if(i == DrawerFragment.DRAWER_IOSDEMO){
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_iosdemo));
            }else if(i == DrawerFragment.DRAWER_IDENTIFICATION){
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_identification));
            }else if(i == DrawerFragment.DRAWER_TESTING){
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_testing));
            }else if(i == DrawerFragment.DRAWER_BACKUP){
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_backup));
            }else if(i == DrawerFragment.DRAWER_RESTORE){
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_restore));
            }else if(i == DrawerFragment.DRAWER_WIFI){
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_wifi));
            }else if(i == DrawerFragment.DRAWER_CONFIG){
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_settings));
            }else if(i == DrawerFragment.DRAWER_HELP){
                mData.get(i).setDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.ic_help));
            }
        }
    	// Reads back the drawable just stored, or the unchanged one, and places it left of the
    	// text at its own size.
    	holder.textView.setCompoundDrawablesWithIntrinsicBounds(mData.get(i).getDrawable(), null, null, null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Keeps the list by reference. The context's application context must be a POSApplication,
     * since binding and counting cast it and the cast throws ClassCastException otherwise.
     */
    public DrawerAdapter(List<DrawerItem> data, Context ctx) {
        mData = data;
        mContext = ctx;
    }
    
    /**
     * Stores the new pressed index and rebinds the old and new rows so the highlight moves; -1 on
     * either side is not notified. Example: pressing index 3 with nothing pressed notifies 3 only,
     * and releasing notifies 3 again.
     */
    private void touchPosition(int position) {
        int lastPosition = mTouchedPosition;
        mTouchedPosition = position;
        if (lastPosition >= 0) {
        	notifyItemChanged(lastPosition);
        }
        if (position >= 0) {
        	notifyItemChanged(position);
        }
    }

	@Override
	public int getItemCount() {
		// A null list yields no rows rather than failing.
		if (mData == null) {
			return 0;
		}

		int ret = mData.size();
		// These subtractions mirror onBindViewHolder's skips: one each for reset, demo,
		// identification and testing, and two for backup, up to six in total. Example: 12 items
		// with every feature disabled report 6 rows.
		if (!((POSApplication) mContext.getApplicationContext()).hasReset()) ret--;
		if (!((POSApplication) mContext.getApplicationContext()).hasIOSDemo()) ret--;
		if (!((POSApplication) mContext.getApplicationContext()).hasIdentification()) ret--;
		if (!((POSApplication) mContext.getApplicationContext()).hasTesting()) ret--;
		if (!((POSApplication) mContext.getApplicationContext()).hasBackup()) ret-=2;


 		return ret;
	}
	
	 public DrawerListener getNavigationDrawerCallbacks() {
	        return mNavigationDrawerCallbacks;
	    }

    /**
     * Rebinds the previously selected row and the new one so the highlight moves to the new index.
     */
    public void selectPosition(int position) {
    	int lastPosition = mSelectedPosition;

    	mSelectedPosition = position;
    	notifyItemChanged(lastPosition);
    	notifyItemChanged(position);
    }
    
    public void setNavigationDrawerCallbacks(DrawerListener navigationDrawerCallbacks) {
        mNavigationDrawerCallbacks = navigationDrawerCallbacks;
    }
}
