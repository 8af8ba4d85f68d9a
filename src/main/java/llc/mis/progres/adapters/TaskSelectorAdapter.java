/*
 * Supplies ReTask rows for a dropdown, showing each task's title in Android's single-line dropdown
 * layout. The constructors pass straight through to ArrayAdapter, which holds the tasks.
 */
package llc.mis.progres.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import llc.mis.progres.db.models.ReTask;

public class TaskSelectorAdapter extends ArrayAdapter<ReTask> {
    public TaskSelectorAdapter(Context context, int resource) {
        super(context, resource);
    }

    public TaskSelectorAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public TaskSelectorAdapter(Context context, int resource, ReTask[] objects) {
        super(context, resource, objects);
    }

    public TaskSelectorAdapter(Context context, int resource, int textViewResourceId, ReTask[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public TaskSelectorAdapter(Context context, int resource, List<ReTask> objects) {
        super(context, resource, objects);
    }

    public TaskSelectorAdapter(Context context, int resource, int textViewResourceId, List<ReTask> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Reuses convertView when one is passed and otherwise inflates the built-in layout, so the
     * resource id given to the constructor does not shape these rows. The row text is the task's
     * title field.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        // Lookup view for data population
        ReTask task = getItem(position);
        TextView tvName = convertView.findViewById(android.R.id.text1);
        tvName.setText(task.title);

        return convertView;
    }

    /**
     * Delegates unchanged to ArrayAdapter, so the count is the number of tasks it holds.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }
}
