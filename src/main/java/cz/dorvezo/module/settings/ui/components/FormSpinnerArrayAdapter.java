/*
 * Provides a string adapter for form spinners in which single positions can be disabled. Disabled
 * rows are drawn disabled in the drop-down and cannot be picked.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.dorvezo.softphone.R;

import java.util.HashMap;
import java.util.Map;

public class FormSpinnerArrayAdapter extends ArrayAdapter<String> {

    /**
     * A position missing from the map counts as enabled, so clearing the map enables all rows.
     */
    private Map<Integer, Boolean> mEnabled = new HashMap<Integer, Boolean>();

    public FormSpinnerArrayAdapter(Context context, String[] titles) {
        super(context, R.layout.spinner, titles);
    }

    public void setAllEnabled() {
        mEnabled.clear();
    }

    public void setEnabled(int i, boolean enabled) {
        mEnabled.put(i, enabled);
    }

    @Override
    public boolean isEnabled(int position) {
        Boolean enabled = mEnabled.get(position);
        return enabled == null || enabled;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position.
        return false;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_item, null);
        }

        // The spinner_item layout's root must be a TextView for this cast.
        TextView text = (TextView) convertView;
        text.setText(getItem(position));
        text.setEnabled(isEnabled(position));

        return convertView;
    }
}
