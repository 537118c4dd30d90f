/*
 * Shows a searchable list of strings. The full list lives in Strings, and buf holds the filtered
 * copy that the ArrayAdapter shows. Each text change refilters buf by a case-insensitive substring
 * match and refreshes the adapter. A tap maps the shown item back to its index in Strings and
 * reports it to the host activity if that activity implements FindListListener. It then dismisses
 * the parent fragment when that is a DialogFragment.
 */
package ru.telrolio.jkh_lib.System;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.telrolio.jkh_lib.R;

public class FindListFragment extends Fragment {
    /**
     * The no-argument constructor, which the framework uses when it recreates the fragment, leaves
     * this list empty.
     */
    public ArrayList<String> Strings = new ArrayList<>();
    private ArrayList<String> buf = new ArrayList<>();
    private ArrayAdapter adapt;

    public FindListFragment(ArrayList<String> strings) {
        Strings = strings;
    }

    public FindListFragment() { }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.find_list_frg, container, false);
        // buf is rebuilt from Strings each time the view is created, so a new view starts
        // unfiltered.
        buf.clear();
        buf.addAll(Strings);
        adapt = new ArrayAdapter<>(getActivity(), R.layout.arr_item, buf);
        ((ListView)rootView.findViewById(R.id.list)).setAdapter(adapt);
        ((ListView)rootView.findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stays 0 when the item is not found, so that case reports position 0. With
                // duplicate strings, the first match wins.
                int posnew = 0;
                //находим индекс выбранной строки в исходном списке
                for(int i = 0; i < Strings.size(); i++)
                    if(Strings.get(i).equals(parent.getItemAtPosition(position))) {
                        posnew = i;
                        break;
                    }

                //отдаем полученную позицию обратно
                if(getActivity() instanceof FindListFragment.FindListListener)
                    ((FindListFragment.FindListListener) getActivity()).FindListSelect(posnew);
                if(getParentFragment() instanceof DialogFragment)
                    ((DialogFragment) getParentFragment()).dismiss();
            }
        });

        final EditText FoundField = (EditText)rootView.findViewById(R.id.findText);
        FoundField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while the field has text; INVISIBLE keeps its space
                // reserved.
                if(s.length() > 0)
                    rootView.findViewById(R.id.findTextClear).setVisibility(View.VISIBLE);
                else
                    rootView.findViewById(R.id.findTextClear).setVisibility(View.INVISIBLE);
                find(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Setting empty text fires onTextChanged, which hides this button and restores the full
        // list.
        rootView.findViewById(R.id.findTextClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { FoundField.setText(""); }
        });
        return rootView;
    }

    //запускаем поиск и фильтрацию по данной строке
    private void find(String str) {
        // An empty query restores every string. Otherwise both sides are lowercased, so "AB"
        // matches "cabin".
        buf.clear();
        if(str.equals("")) buf.addAll(Strings);
        else
            for (final String st : Strings)
                if (st.toLowerCase().contains(str.toLowerCase())) buf.add(st);
        Refresh();
    }

    /**
     * adapt is null until onCreateView runs, so calls made earlier do nothing.
     */
    void Refresh(){
        if(adapt != null)
            adapt.notifyDataSetChanged();
    }

    /**
     * The argument is an index into Strings, not into the filtered list.
     */
    public interface FindListListener {
        void FindListSelect(int positinon);
    }
}
