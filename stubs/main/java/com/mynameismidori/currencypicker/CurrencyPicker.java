// Stand-in for the currency picker library, which is not served: only the members the app calls,
// written from its callers. A DialogFragment listing the currencies (with a search box); tapping one
// calls the listener, which dismisses the dialog.
package com.mynameismidori.currencypicker;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CurrencyPicker extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private CurrencyPickerListener listener;

    public static CurrencyPicker newInstance(String title) {
        CurrencyPicker picker = new CurrencyPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CurrencyPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.setTitle(getArguments() == null ? null : getArguments().getString(ARG_TITLE));

        final List<ExtendedCurrency> all = ExtendedCurrency.getAllCurrencies();
        final List<ExtendedCurrency> shown = new ArrayList<>(all);
        final List<String> labels = new ArrayList<>();
        for (ExtendedCurrency c : shown) labels.add(label(c));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_list_item_1, labels);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(requireContext());
        search.setHint("Search");
        search.setSingleLine(true);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String q = s.toString().trim().toLowerCase(Locale.getDefault());
                shown.clear();
                labels.clear();
                // Codes starting with the query come first, then other codes or names containing it.
                for (int pass = 0; pass < 2; pass++) {
                    for (ExtendedCurrency c : all) {
                        String code = c.getCode().toLowerCase(Locale.ROOT);
                        boolean first = code.startsWith(q);
                        boolean match = first || code.contains(q)
                                || c.getName().toLowerCase(Locale.getDefault()).contains(q);
                        if (pass == 0 ? first : match && !first) {
                            shown.add(c);
                            labels.add(label(c));
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        root.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView list = new ListView(requireContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ExtendedCurrency c = shown.get(position);
                if (listener != null) {
                    // In this stub the flag id passed is always 0, because ExtendedCurrency has no
                    // flag images; the library passes the drawable id of the currency's flag.
                    listener.onSelectCurrency(c.getName(), c.getCode(), c.getSymbol(), c.getFlag());
                }
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return dialog;
    }

    private static String label(ExtendedCurrency c) {
        return c.getCode() + " - " + c.getName() + " (" + c.getSymbol() + ")";
    }
}
