/*
 * Supplies rows for a dropdown of string arrays, showing the first element of each array in
 * Android's single-line dropdown layout. Its filter never narrows the list, so an autocomplete
 * view using it offers every item whatever text is typed.
 */
package llc.mis.progres.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.List;

public class ProjectParamsDropdownAdapter extends ArrayAdapter<String[]> {

    /**
     * Set only by the two List constructors, and the filter reports this list as its result. The
     * array-based and resource-only constructors leave it null.
     */
    List<String[]> objects;
    /**
     * Created once and returned by every getFilter call, so a single filter instance is shared.
     */
    private ReNoFilter filt = new ReNoFilter();

    public ProjectParamsDropdownAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ProjectParamsDropdownAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }


    public ProjectParamsDropdownAdapter(Context context, int resource, String[][] objects) {
        super(context, resource, objects);
    }

    public ProjectParamsDropdownAdapter(Context context, int resource, int textViewResourceId, String[][] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public ProjectParamsDropdownAdapter(Context context, int resource, List<String[]> objects) {
        super(context, resource, objects);
        this.objects = objects;
    }

    public ProjectParamsDropdownAdapter(Context context, int resource, int textViewResourceId, List<String[]> objects) {
        super(context, resource, textViewResourceId, objects);
        this.objects = objects;
    }

    /**
     * Reuses convertView when one is given and otherwise inflates the built-in layout, ignoring
     * the resource passed to the constructor. It shows item[0], so every item needs at least one
     * element.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        // Lookup view for data population
        String[] item = getItem(position);
        TextView tvName = convertView.findViewById(android.R.id.text1);
        tvName.setText(item[0]);

        return convertView;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Filter getFilter() {
        return filt;
    }

    // Filter that never narrows the list: always returns every item
    private class ReNoFilter extends Filter {


        /**
         * Ignores the typed text and reports the whole stored list and its size.
         */
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults result = new FilterResults();
            result.values = objects;
            result.count = objects.size();
            return result;
        }

        /**
         * Only notifies observers. The adapter's data is never replaced, so the displayed items
         * stay the same.
         */
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            notifyDataSetChanged();
        }
    }
}
