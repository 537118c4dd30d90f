package ru.telrolio.core_lib.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import java.util.List;

import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.SingleView.DateTimeListPicker;

/**
 * Rows of the date or time list of a DateTimeListPicker: the row shows the item's Value, then the
 * picker styles it and sets its click.
 */
public class DateTimeArrayAdapter extends ArrayAdapter<KeyValue> {
    private final DateTimeListPicker picker;

    public DateTimeArrayAdapter(Context context, int resource, List<KeyValue> items, DateTimeListPicker picker) {
        super(context, resource, items);
        this.picker = picker;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        picker.getAdapterView(v, getItem(position), position);
        return v;
    }
}
