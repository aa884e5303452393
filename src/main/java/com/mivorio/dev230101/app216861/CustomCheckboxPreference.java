/*
 * A checkbox preference that lets long titles wrap onto several lines. After the standard binding,
 * it finds the title TextView in the bound row and turns off single-line mode. The four
 * constructors only pass their arguments to the matching CheckBoxPreference constructors.
 */
package com.mivorio.dev230101.app216861;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A custom checkbox preference that allows multiple line titles.
 */

public class CustomCheckboxPreference
    extends CheckBoxPreference {
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // findViewById gives null when the bound row has no view with the platform title id; the
        // title then keeps its default single-line setting.
        TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        if (titleView != null) {
            // Applied on every bind, after super, so it reaches whichever recycled row this
            // preference is bound to.
            titleView.setSingleLine(false);
        }
    }
}
