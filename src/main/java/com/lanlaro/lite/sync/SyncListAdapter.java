package com.lanlaro.lite.sync;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.util.AppUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * List adapter for the cloud sync source selection screen. Displays
 * each provider with its logo, name, connection state, and last
 * sync date.
 */
public class SyncListAdapter extends BaseAdapter implements Observer {

    private Context context;

    /**
     * @param context the activity context used to inflate layouts and access preferences
     */
    public SyncListAdapter(Context context) {
        this.context = context;
    }

    /** Refreshes the list when an observed object changes. */
    public void update(Observable observable, Object data) {
        // Called on whichever thread notifies. The list refresh it triggers must happen on the UI
        // thread.
        notifyDataSetChanged();
    }

    /**
     * Populates a synchronization list item with the provider name,
     * connection state, last sync date, and the provider logo.
     *
     * @param position the adapter position (0-3 for the four providers)
     * @param convertView the existing view to reuse, or a new one to inflate
     * @return the populated view
     */
    public View bindItem(int position, View convertView) {
        ((TextView) convertView.findViewById(R.id.texto_logo_sync)).setText(CloudProviderRegistry.providerLabelIds[position]);

        // position indexes the parallel CloudProviderRegistry arrays and must be 0 to 3.
        TextView estado = (TextView) convertView.findViewById(R.id.estado_logo_sync);
        TextView ultimaSinc = (TextView) convertView.findViewById(R.id.fecha_ultima_sync);
        CloudProvider provider = CloudManager.getInstance(this.context).getProvider();
        String key = CloudProviderRegistry.providerKeys[position];

        // Status is shown only for the selected provider, and never for noCloud. Views are
        // recycled, so every branch sets text and visibility again.
        if (provider.getProviderName().equals(key) && !provider.getProviderName().equals("noCloud")) {
            int color = Color.parseColor("#ff888888");
            switch (provider.getState()) {
                case 0:
                    estado.setText(R.string.auth_state_ko);
                    // States 10 and 20 keep the grey parsed from #ff888888.
                    color = Color.RED;
                    break;
                case 10:
                    if (provider.getAccountName() != null) {
                        estado.setText(provider.getAccountName());
                        break;
                    }
                    estado.setText(R.string.auth_state_ok);
                    break;
                case 20:
                    estado.setText(R.string.auth_state_in_progress);
                    ultimaSinc.setText("");
                    break;
            }
            estado.setTextColor(color);
            estado.setVisibility(View.VISIBLE);
        } else {
            estado.setText("");
            estado.setVisibility(View.GONE);
        }

        if (provider.getProviderName().equals(key) && !provider.getProviderName().equals("noCloud")) {
            ultimaSinc.setText(AppUtils.getLastSyncMessage(this.context));
            // Error code 0 means the last sync succeeded.
            if (SyncManager.getInstance(this.context).getErrorCode() == 0) {
                ultimaSinc.setTextColor(Color.GRAY);
            } else {
                ultimaSinc.setTextColor(Color.parseColor("#800000"));
            }
        } else {
            ultimaSinc.setText("");
        }

        // The selected provider, noCloud included, gets the highlighted logo.
        if (provider.getProviderName().equals(key)) {
            ((ImageView) convertView.findViewById(R.id.imagen_logo_sync)).setImageResource(CloudProviderRegistry.logoOnIds[position]);
        } else {
            ((ImageView) convertView.findViewById(R.id.imagen_logo_sync)).setImageResource(CloudProviderRegistry.logoOffIds[position]);
        }

        return convertView;
    }

    /** @return the number of provider entries (always 4) */
    public int getCount() {
        return CloudProviderRegistry.providerKeys.length;
    }

    public Object getItem(int position) {
        return CloudProviderRegistry.providerKeys[position];
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is passed in.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.cloud_sync_item, parent, false);
        }
        return bindItem(position, convertView);
    }
}
