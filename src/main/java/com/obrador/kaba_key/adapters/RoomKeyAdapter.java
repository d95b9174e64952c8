/*
 * Fills a list with room keys, showing each WalletApplication's "roomnumber" custom parameter as
 * the row text. The row whose room number equals the selected one is drawn in blue with larger
 * text; all others are white and smaller. The selection starts as the value KabaCardManager
 * reports for the activity and changes through setSelectedRoomNumber, which redraws the list. The
 * keys list is the same object given to ArrayAdapter, so refreshKeyList changes it in place and
 * the adapter's count stays correct.
 */
package com.obrador.kaba_key.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrevia.params.WalletApplication;
import com.obrador.kaba_key.KabaBaseActivity;
import com.obrador.kaba_key.R;
import com.obrador.kaba_key.holders.RoomKeyHolder;
import com.obrador.kaba_key.utilities.KabaCardManager;

import java.util.List;

/**
 * ArrayAdapter for the Key data.
 */
public class RoomKeyAdapter extends ArrayAdapter<WalletApplication> {

    /**
     * Application context, used only to look up colours and dimensions.
     */
    private final Context context;
    private final KabaBaseActivity activity;
    private final int layoutResourceId;
    private final List<WalletApplication> keys;
    /**
     * Compared with each row's room number to decide which row is highlighted.
     */
    private String currentlySelectedRoomNumber;

    public RoomKeyAdapter(final KabaBaseActivity activity, final int layoutResourceId, final List<WalletApplication> keys) {
        super(activity, layoutResourceId, keys);

        context = activity.getApplicationContext();
        this.activity = activity;
        this.layoutResourceId = layoutResourceId;
        this.keys = keys;
        currentlySelectedRoomNumber = KabaCardManager.getCurrentlySelectedRoomNumber(activity);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        WalletApplication key = keys.get(position);

        RoomKeyHolder holder;
        // Rows are recycled: a new row is inflated and its views are cached in a RoomKeyHolder
        // tag; a reused row gets its holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(layoutResourceId, parent, false);

            holder = new RoomKeyHolder();
            holder.separator = convertView.findViewById(R.id.separator);
            holder.textRoomNumber = (TextView) convertView.findViewById(R.id.room_number_text);

            convertView.setTag(holder);
        } else {
            holder = (RoomKeyHolder) convertView.getTag();
        }

        // The first position does not have a separator in its upper area
        if (position == 0) {
            // Both visibility states are set because a recycled row may keep the previous row's
            // setting.
            holder.separator.setVisibility(View.INVISIBLE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }

        String roomNumber = (String) key.getMetadata().getCustomParameters().get("roomnumber");
        holder.textRoomNumber.setText(roomNumber);

        int colorResId;
        int dimensionResId;
        // A selection of "12" highlights only the row whose room number is exactly "12"; every
        // other row gets white, smaller text.
        if (doKeysMatch(roomNumber)) {
            // Highlight the currently selected key
            colorResId = R.color.kaba_blue;
            dimensionResId = R.dimen.text_field_room_number;
        } else {
            colorResId = android.R.color.white;
            dimensionResId = R.dimen.text_field_room_number_smaller;
        }
        holder.textRoomNumber.setTextColor(context.getResources().getColor(colorResId));
        // getDimensionPixelSize already returns pixels, so the text size is given in pixels to
        // avoid scaling it a second time.
        holder.textRoomNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(dimensionResId));

        return convertView;
    }

    /**
     * Replaces the list contents with the given data and refreshes
     * the list
     */
    public void refreshKeyList(final List<WalletApplication> newData) {
        // The list is cleared and refilled rather than replaced, because ArrayAdapter keeps a
        // reference to this same list.
        keys.clear();
        keys.addAll(newData);
        notifyDataSetChanged();
    }

    public void setSelectedRoomNumber(final String newSelectedRoomNumber) {
        currentlySelectedRoomNumber = newSelectedRoomNumber;
        // Redraws every visible row so the highlight moves to the new selection.
        notifyDataSetChanged();
    }

    public WalletApplication getAppInPosition(final int position) {
        return keys.get(position);
    }

    private boolean doKeysMatch(final String roomNumberToCompare) {
        // An exact string comparison; case and surrounding spaces must match.
        return currentlySelectedRoomNumber.equals(roomNumberToCompare);
    }
}
