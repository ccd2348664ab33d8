/*
 * List adapter with one row per device that shows the device label. The base adapter supplies the
 * row layout to createHolder, which wraps each row in a holder that binds one device.
 */
package app.ui.devices;

import app.ui.base.BaseListAdapter;
import app.ui.base.RowHolder;
import res.R;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import de.eq3.ble.key.android.data.model.keyble.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends BaseListAdapter
{
    public DeviceAdapter(Context context, List data)
    {
        // A null list becomes an empty one, so the base adapter always has a list to read.
        super(context, (data == null) ? new ArrayList<>(0) : data, R.layout.device_item);
    }

    public class DeviceViewHolder extends RowHolder
    {
        TextView labelView;

        public DeviceViewHolder(View view)
        {
            labelView = (TextView) view.findViewById(R.id.device_label);
        }

        @Override
        public void bind(int pos, Object item)
        {
            bindDevice(pos, (Device) item);
        }

        public void bindDevice(int pos, Device device)
        {
            String textId = device.getLabel();
            // A device without a label shows a dash.
            labelView.setText(textId != null ? textId : "-");
        }
    }

    @Override
    protected DeviceViewHolder createHolder(View view)
    {
        return new DeviceViewHolder(view);
    }
}
