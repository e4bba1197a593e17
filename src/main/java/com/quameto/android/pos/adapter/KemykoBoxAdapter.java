/*
 * Lists the boxes kept in the application state inside a RecyclerView, one row per box. Each row
 * reads its box by adapter position from that shared state, not from a list of its own. Binding
 * sets the row's code and user agent, a status text with a coloured LED chosen by the box status,
 * and which of the connect button, disconnect button or progress text is shown, chosen by the
 * connect status. Button clicks change the row's visibility at once and then pass the request to
 * the Listener, which does the actual connecting. The overflow menu looks the box up again by
 * position and offers removal and a web view of the box address.
 */
package com.quameto.android.pos.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.model.KemykoBox;

public class KemykoBoxAdapter extends RecyclerView.Adapter<KemykoBoxAdapter.ViewHolder> {

    private static final String TAG = "KemykoBoxAdapter";

    /**
     * Receives connect, disconnect and remove requests from row clicks. It is called without a
     * null check, so it has to be set whenever rows can be clicked.
     */
    private Listener mListener;
    private Context mContext;

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The box is fetched from application state on every bind, so the row shows the state as
        // it is now. If the lookup returns null, the whole block is skipped and a recycled row
        // keeps what its previous box put there.
        final KemykoBox box = ((POSApplication)this.mContext.getApplicationContext()).getState().getKkobox(position);
        Log.i(TAG,"box: "+box);

        if (box != null) {
            // Picks the one visible control from the connect status: not connected shows connect,
            // connected shows disconnect, and connecting shows the progress text. A status
            // matching none of the three leaves the visibilities from the row's previous bind.
            if(box.getConnect_status() == KemykoBox.CONNECT_STATUS_NOT_CONNECTED){
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.disconnect_button.setVisibility(View.GONE);
                holder.connect_button.setVisibility(View.VISIBLE);
                holder.connection_status.setVisibility(View.GONE);
            }
            else if(box.getConnect_status() == KemykoBox.CONNECT_STATUS_CONNECTED){
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.disconnect_button.setVisibility(View.VISIBLE);
                holder.connect_button.setVisibility(View.GONE);
                holder.connection_status.setVisibility(View.GONE);
            }
            else if(box.getConnect_status() == KemykoBox.CONNECT_STATUS_CONNECTING){
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.disconnect_button.setVisibility(View.GONE);
                holder.connect_button.setVisibility(View.GONE);
                holder.connection_status.setVisibility(View.VISIBLE);
            }


            // The row is switched to the online look and the connect button before the listener is
            // told, so the user sees the change at once. disconnect_box gets no box code, so which
            // box is dropped is up to the listener.
            holder.disconnect_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    holder.status_text.setText(mContext.getResources().getString(R.string.online_status));
                    holder.status_led_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.status_led_green));

                    holder.disconnect_button.setVisibility(View.GONE);
                    holder.connect_button.setVisibility(View.VISIBLE);
                    holder.connection_status.setVisibility(View.GONE);
                    mListener.disconnect_box();
                }
            });
            // Hides both buttons and shows the progress text while the listener connects, passing
            // the box code and pin it needs. With both buttons hidden, the row changes again only
            // when it is rebound.
            holder.connect_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    holder.disconnect_button.setVisibility(View.GONE);
                    holder.connect_button.setVisibility(View.GONE);
                    holder.connection_status.setVisibility(View.VISIBLE);

                    mListener.connect_box(box.getCode(), box.getPin());
                }
            });

            holder.useragent_text.setText(box.getUserAgent());

            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the bind-time position, and showPopupMenu fetches the box again with
                    // it rather than using the box captured here.
                    showPopupMenu(holder.menuButton, position);
                }
            });

            // This block runs after the connect-status block, so offline overrides it by hiding
            // all three controls. For example, a connected box reported offline shows a red LED
            // and no disconnect button. The other statuses only set the text and LED colour, and
            // an unknown status leaves both as they were.
            if(box.getStatus()==KemykoBox.STATUS_OCCUPIED){
                holder.status_text.setText(mContext.getResources().getString(R.string.occupied_status));
                holder.status_led_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.status_led_blue));
            }
            else if(box.getStatus()==KemykoBox.STATUS_OFFLINE){
                holder.status_text.setText(mContext.getResources().getString(R.string.offline_status));
                holder.status_led_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.status_led_red));
                holder.disconnect_button.setVisibility(View.GONE);
                holder.connect_button.setVisibility(View.GONE);
                holder.connection_status.setVisibility(View.GONE);
            }
            else if(box.getStatus()==KemykoBox.STATUS_ONLINE){
                holder.status_text.setText(mContext.getResources().getString(R.string.online_status));
                holder.status_led_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.status_led_green));
            }
            else if(box.getStatus()==KemykoBox.STATUS_CONNECTED){
                holder.status_text.setText(mContext.getResources().getString(R.string.connected_status));
                holder.status_led_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.status_led_green));
            }
            else if(box.getStatus()==KemykoBox.STATUS_REBOOT){
                holder.status_text.setText(mContext.getResources().getString(R.string.reboot_status));
                holder.status_led_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.status_led_blue));
            }

            holder.code_text.setText(box.getCode());
        }
    }

    public KemykoBoxAdapter(Listener listener, Context context) {
        this.mListener = listener;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_kemykobox, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);

        return viewHolder;
    }

    private void showPopupMenu(View view, int position) {

        // Looks the box up by the position captured when the row was bound. A null result means no
        // menu is shown.
        final KemykoBox box = ((POSApplication)this.mContext.getApplicationContext()).getState().getKkobox(position);
        if(box!=null) {

            // inflate menu
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.kemykobox, popup.getMenu());
            if (popup.getMenu() != null) {
                MenuItem manage_item = popup.getMenu().findItem(R.id.action_kkobox_manage);
                MenuItem remove_item = popup.getMenu().findItem(R.id.action_kkobox_remove);
                // Remove is hidden while the box is connected and shown otherwise, while manage
                // stays visible. Both items must be found before either is touched.
                if (manage_item != null && remove_item != null) {
                    if(box.getConnect_status()==KemykoBox.CONNECT_STATUS_CONNECTED){
                        remove_item.setVisible(false);
                    }
                    else{
                        remove_item.setVisible(true);
                    }
                }

            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.action_kkobox_remove) {
                        mListener.removeKkoBox(box.getCode());
                        return true;
                    } else if (menuItem.getItemId() == R.id.action_kkobox_manage) {
                        if(box.getAddr()!=null && !box.getAddr().equals("-")) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+box.getAddr()));
                            mContext.startActivity(browserIntent);
                        }
                        else{
                            Toast.makeText(mContext,R.string.message_webadmin_error,Toast.LENGTH_LONG).show();
                        }
                        return true;
                    } else {
                        // Returning false for any other item leaves the click unhandled by this
                        // listener.
                        return false;
                    }
                }
            });
            popup.show();
        }


    }

    @Override
    public int getItemCount() {
        // The count is read from the same application state that onBindViewHolder indexes, so
        // positions 0 to size minus one are expected to resolve to boxes.
        return ((POSApplication)this.mContext.getApplicationContext()).getState().getKkoBoxSize();
    }

    /**
     * Finds every row view once, when the row is inflated, so binds reuse the references instead
     * of searching the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public Button disconnect_button;
        public Button connect_button;
        public TextView connection_status;
        public TextView useragent_text;
        public ImageView menuButton;
        public TextView status_text;
        public TextView running_status_text;
        public ImageView status_led_image;

        public TextView code_text;

        public ViewHolder(View v){
            super(v);
            disconnect_button = (Button) v.findViewById(R.id.disconnect_button);
            connect_button = (Button) v.findViewById(R.id.connect_button);
            connection_status = (TextView) v.findViewById(R.id.connection_status);
            useragent_text = (TextView) v.findViewById(R.id.useragent_text);
            menuButton = (ImageView) v.findViewById(R.id.menuButton);
            status_text = (TextView) v.findViewById(R.id.status_text);
            running_status_text = (TextView) v.findViewById(R.id.running_status_text);
            status_led_image = (ImageView) v.findViewById(R.id.status_led_image);
            code_text = (TextView) v.findViewById(R.id.code_text);
        }
    }

    /**
     * Requests raised by the rows; this adapter itself calls connect_box, disconnect_box and
     * removeKkoBox.
     */
    public interface Listener {

        void updateKkoBox(String code, String userAgent);

        void removeKkoBox(String code);

        void restartKkoBox(String code, String pin);

        void connect_box(String code, String pin);

        void disconnect_box();
    }
}
