/*
 * A ListPreference whose setValue also calls notifyChanged before KitKat whenever the value really
 * changes, so views bound to the preference refresh. On KitKat and later the parent's setValue is
 * used unchanged.
 */
package com.calvovia.fireader.widgets;

import android.content.Context;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.calvovia.fireader.classes.Versions;

public class ListPreferenceCompat extends ListPreference {

    public ListPreferenceCompat(Context context) {
        super(context);
    }

    public ListPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String value) {
        if (Versions.isKitKat()) {
            super.setValue(value);
        } else {
            // Below KitKat, notify about the change explicitly
            String oldValue = getValue();
            super.setValue(value);
            // TextUtils.equals treats two nulls as equal, so setting null over null sends no
            // notification.
            if (!TextUtils.equals(oldValue, value)) {
                notifyChanged();
            }
        }
    }
}
