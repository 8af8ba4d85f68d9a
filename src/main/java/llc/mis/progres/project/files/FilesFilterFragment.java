/*
 * Lets the user pick an author, a stage and a task to filter the project's files, then saves the
 * choices as a single FileFilter on the user and tells the parent flow. Each picker is an
 * AutoCompleteTextView fed with name-and-id pairs, with a blank entry of id 0 added first to mean
 * no filter. The current filters prefill each picker from the first filter that sets that
 * criterion. The chosen ids are kept in fields until save or clear.
 */
package llc.mis.progres.project.files;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.FiltersDropDownAdapter;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.UsersUtil;

public class FilesFilterFragment  extends Fragment {

    /**
     * The list being edited. When none is passed in, the user's stored file filters are used, and
     * save and clear modify the list in place before storing it back.
     */
    List<FileFilter> filters;
    /**
     * Chosen ids, where 0 means none. They are set by the prefill and by dropdown picks, and read
     * by save.
     */
    long chosenTaskId, chosenStageId, chosenAuthorId;

    public static FilesFilterFragment newInstance(List<FileFilter> filters) {
        FilesFilterFragment f = new FilesFilterFragment();
        f.filters = filters;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.file_filters, container, false);
        if (filters == null)
            filters = User.getInstance().getFileFilters();
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow)
                    ((MainProjectFlow) getParentFragment()).hideFullScreen();
            }
        });
        final AutoCompleteTextView authorFilter = v.findViewById(R.id.author);
        final List<Object[]> authorData = UsersUtil.getAllUsersNamesIds();
        // The prefill uses the first filter that names an author and shows that user's name
        // without checking it against the dropdown list.
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).authorId != 0L) {
                authorFilter.setText(UsersUtil.getUserName(filters.get(i).authorId));
                chosenAuthorId = filters.get(i).authorId;
                break;
            }
        }
        // The blank entry goes in at index 0, so dropdown positions map straight to authorData
        // indices: position 0 picks id 0 and clears the author.
        authorData.add(0, new Object[]{"", 0L});
        authorFilter.setAdapter(new FiltersDropDownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, authorData));
        // A tap hides the soft keyboard and opens the whole list at once.
        authorFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                authorFilter.showDropDown();
            }
        });
        authorFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                authorFilter.dismissDropDown();
                authorFilter.setText((String) authorData.get(position)[0]);
                // The id is read from the list by position and unboxed from Object, so the second
                // slot must hold a Long or the cast fails.
                chosenAuthorId = (long) authorData.get(position)[1];
            }
        });
        final AutoCompleteTextView fileTaskTypeFilter = v.findViewById(R.id.task_type);
        final List<Object[]> fileTaskTypeData = CurrentProjectHolder.getInstance().getStagesNamesAndIds();
        fileTaskTypeData.add(0, new Object[]{"", 0L});
        // The labelled break leaves both loops at the first listed stage whose id matches a
        // filter's stageId. A filter stage missing from the list leaves the field blank and
        // chosenStageId at 0. Example: a filter with stageId 7 and a list entry with id 7 shows
        // that entry's name and sets 7.
        stageSearch:
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).stageId != 0L) {
                for (int j = 0; j < fileTaskTypeData.size(); j++) {
                    if ((long)fileTaskTypeData.get(j)[1] == filters.get(i).stageId) {
                        fileTaskTypeFilter.setText((String) fileTaskTypeData.get(j)[0]);
                        chosenStageId = filters.get(i).stageId;
                        break stageSearch;
                    }
                }
            }
        }
        fileTaskTypeFilter.setAdapter(new FiltersDropDownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, fileTaskTypeData));
        fileTaskTypeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                fileTaskTypeFilter.showDropDown();
            }
        });
        fileTaskTypeFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fileTaskTypeFilter.dismissDropDown();
                fileTaskTypeFilter.setText((String) fileTaskTypeData.get(position)[0]);
                chosenStageId = (long) fileTaskTypeData.get(position)[1];
            }
        });
        final AutoCompleteTextView fileTaskFilter = v.findViewById(R.id.task);
        final List<Object[]> fileTaskData = CurrentProjectHolder.getInstance().getTasksNamesAndIds();
        fileTaskData.add(0, new Object[]{"", 0L});
        // The same search for tasks: the first listed task whose id matches a filter's taskId is
        // shown and chosen.
        taskSearch:
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).taskId != 0L) {
                for (int j = 0; j < fileTaskData.size(); j++) {
                    if ((long)fileTaskData.get(j)[1] == filters.get(i).taskId) {
                        fileTaskFilter.setText((String) fileTaskData.get(j)[0]);
                        chosenTaskId = filters.get(i).taskId;
                        break taskSearch;
                    }
                }
            }
        }
        fileTaskFilter.setAdapter(new FiltersDropDownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, fileTaskData));
        fileTaskFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                fileTaskFilter.showDropDown();
            }
        });
        fileTaskFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fileTaskFilter.dismissDropDown();
                fileTaskFilter.setText((String) fileTaskData.get(position)[0]);
                chosenTaskId = (long) fileTaskData.get(position)[1];
            }
        });
        // Save replaces every filter with at most one that combines the three choices, and with
        // all three at 0 it leaves the list empty, just as clear does. The list is stored before
        // the parent is notified. Example: author 5, stage 0 and task 0 store one filter that
        // checks only the author.
        v.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filters.clear();
                if (chosenTaskId != 0L || chosenAuthorId != 0L || chosenStageId != 0L) {
                    FileFilter f = new FileFilter();
                    f.taskId = chosenTaskId;
                    f.authorId = chosenAuthorId;
                    f.stageId = chosenStageId;
                    filters.add(f);
                }
                User.getInstance().setFileFilters(filters);
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow)
                    ((MainProjectFlow) getParentFragment()).onFileSortOrFiltersChanged();
            }
        });
        // Clear empties the stored filters but leaves the pickers' text and the chosen ids as they
        // are.
        v.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filters.clear();
                User.getInstance().setFileFilters(filters);
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow)
                    ((MainProjectFlow) getParentFragment()).onFileSortOrFiltersChanged();
            }
        });
        return v;
    }
}
