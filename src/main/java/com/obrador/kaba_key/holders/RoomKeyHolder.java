/*
 * Groups a room-number TextView and a separator View as public fields.
 */
package com.obrador.kaba_key.holders;

import android.view.View;
import android.widget.TextView;

public class RoomKeyHolder {
    
    public TextView textRoomNumber;
    public View separator;
}
