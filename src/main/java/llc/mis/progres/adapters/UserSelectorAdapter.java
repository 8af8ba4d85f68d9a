/*
 * Supplies rows for a dropdown of user entries held as Object arrays, showing the first element of
 * each entry as the row text in Android's single-line dropdown layout.
 */
package llc.mis.progres.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class UserSelectorAdapter extends ArrayAdapter<Object[]> {
    public UserSelectorAdapter(Context context, int resource) {
        super(context, resource);
    }

    public UserSelectorAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public UserSelectorAdapter(Context context, int resource, Object[][] objects) {
        super(context, resource, objects);
    }

    public UserSelectorAdapter(Context context, int resource, int textViewResourceId, Object[][] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public UserSelectorAdapter(Context context, int resource, List<Object[]> objects) {
        super(context, resource, objects);
    }

    public UserSelectorAdapter(Context context, int resource, int textViewResourceId, List<Object[]> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Reuses convertView when one is given and otherwise inflates the built-in layout, regardless
     * of the constructor's resource id. Element 0 of each entry is cast to String, so it must be a
     * String or null or the cast throws ClassCastException. The other elements are not read here.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        // Lookup view for data population
        Object[] user = getItem(position);
        TextView tvName = convertView.findViewById(android.R.id.text1);
        tvName.setText((String)user[0]);

        return convertView;
    }

    /**
     * Delegates unchanged to ArrayAdapter, so each Object array counts as one row.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }
}
