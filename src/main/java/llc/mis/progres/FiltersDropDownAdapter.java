/*
 * Adapts a list of {title, id} pairs, such as those from CurrentProjectHolder, to a one-line
 * drop-down that shows each pair's title. Its filter passes the whole list through whatever is
 * typed, so an auto-complete view using it never narrows the choices.
 */
package llc.mis.progres;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.List;

public class FiltersDropDownAdapter extends ArrayAdapter<Object[]> {

    private ReNoFilter filt = new ReNoFilter();

    /**
     * Set only by the constructors that take a List; the array constructors leave it null, and the
     * filter reports this field.
     */
    List<Object[]> objects;

    public FiltersDropDownAdapter(Context context, int resource) {
        super(context, resource);
    }

    public FiltersDropDownAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public FiltersDropDownAdapter(Context context, int resource, int textViewResourceId, List<Object[]> objects) {
        super(context, resource, textViewResourceId, objects);
        this.objects = objects;
    }

    public FiltersDropDownAdapter(Context context, int resource, int textViewResourceId, Object[][] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public FiltersDropDownAdapter(Context context, int resource, List<Object[]> objects) {
        super(context, resource, objects);
        this.objects = objects;
    }

    public FiltersDropDownAdapter(Context context, int resource, Object[][] objects) {
        super(context, resource, objects);
    }

    /**
     * Reuses the recycled view when given; element 0 of each pair is cast to String, so it must
     * hold a String.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        Object[] pairs = getItem(position);
        ((TextView)convertView.findViewById(android.R.id.text1)).setText((String)pairs[0]);

        return convertView;
    }

    /**
     * The same filter instance is returned on every call.
     */
    @Override
    public android.widget.Filter getFilter() {
        return filt;
    }

    // Filter that always returns the full list unchanged
    private class ReNoFilter extends android.widget.Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            results.values = objects;
            results.count = objects.size();
            return results;
        }

        /**
         * Only asks the view to redraw; the adapter's items are left as they were.
         */
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            notifyDataSetChanged();
        }
    }
}
