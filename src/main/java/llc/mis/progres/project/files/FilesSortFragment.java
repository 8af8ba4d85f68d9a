/*
 * Full-screen picker for the file sort type, where the radio buttons reflect the stored type (0
 * for created date, 1 for file name). Save stores the new type and asks the parent to refresh the
 * files only when it changed; otherwise it just closes the screen, as Back does.
 */
package llc.mis.progres.project.files;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.project.MainProjectFlow;

public class FilesSortFragment extends Fragment {

    public static FilesSortFragment newInstance() {
        return new FilesSortFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.file_sort_types, container, false);

        root.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                    ((MainProjectFlow) getParentFragment()).hideFullScreen();
                }
            }
        });

        // Captured once, so Save compares against the value shown when the screen opened.
        int sortType = User.getInstance().getFileSortType();
        ((RadioButton) root.findViewById(R.id.sort_created_at)).setChecked(sortType == 0);
        RadioButton sortFilename = root.findViewById(R.id.sort_filename);
        sortFilename.setChecked(sortType == 1);

        root.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any state other than file name checked is stored as 0, the created-date sort.
                int newSortType = (sortFilename.isChecked()) ? 1 : 0;
                if (newSortType != sortType) {
                    User.getInstance().setFileSortType(newSortType);
                    // Only a real change triggers the parent refresh.
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow) getParentFragment()).onFileSortOrFiltersChanged();
                    }
                } else {
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow) getParentFragment()).hideFullScreen();
                    }
                }
            }
        });

        return root;
    }
}
