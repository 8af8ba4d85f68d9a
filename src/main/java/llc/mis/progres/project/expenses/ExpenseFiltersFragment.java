/*
 * Lets the user edit the expense filter for the current project through five drop-down fields:
 * category, author, state, stage and task. The starting filters come from the list handed to
 * newInstance or, when none was given, from the User singleton. Each field is pre-filled from the
 * first filter in that list with that criterion set, and its value is kept in one of the chosen
 * fields. Picking a row only updates those fields; nothing is stored until save, which rebuilds
 * the list as at most one combined filter, stores it on User and tells a MainProjectFlow parent to
 * refresh. Clear empties the list the same way.
 */
package llc.mis.progres.project.expenses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.FiltersDropDownAdapter;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.util.UsersUtil;

public class ExpenseFiltersFragment extends Fragment {
    /**
     * Filters being edited. Save and clear call clear and add on this same list instance before
     * handing it to User, so a list passed to newInstance is changed as well.
     */
    List<ExpenseFilter> filters;
    /**
     * A null or empty code means that criterion is unset, which is also what row 0 of each
     * drop-down selects; for the id fields below, 0 plays the same role.
     */
    String chosenCategory, chosenState;
    long chosenTaskId, chosenAuthorId, chosenTaskType; // No filter by default

    /**
     * Keeps the given list by reference; passing null makes onCreateView load the filters stored
     * on User instead.
     */
    public static ExpenseFiltersFragment newInstance(List<ExpenseFilter> filters) {
        ExpenseFiltersFragment instance = new ExpenseFiltersFragment();
        instance.filters = filters;
        return  instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.expense_filters, container, false);

        if (filters == null) {
            filters = User.getInstance().getExpenseFilters();
        }

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is delegated to the parent, so when the fragment is hosted by anything
                // other than a MainProjectFlow the back button does nothing.
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                    ((MainProjectFlow)getParentFragment()).hideFullScreen();
                }
            }
        });

        final AutoCompleteTextView expenseCategoryFilter = view.findViewById(R.id.category);
        // Each row is {shown label, stored code}, and onItemClick reads both entries at the
        // clicked position, so this relies on position matching the row index here. Row 0 is blank
        // and selecting it resets chosenCategory to an empty string.
        final List<Object[]> expenseCategoryData = new ArrayList<>();
        expenseCategoryData.add(0, new Object[]{"", ""});
        expenseCategoryData.add(1, new Object[]{ReExpense.getReadableCategory("draft_materials"), "draft_materials"});
        expenseCategoryData.add(2, new Object[]{ReExpense.getReadableCategory("finishing_materials"), "finishing_materials"});
        expenseCategoryData.add(3, new Object[]{ReExpense.getReadableCategory("services"), "services"});
        expenseCategoryData.add(4, new Object[]{ReExpense.getReadableCategory("energy_system"), "energy_system"});
        expenseCategoryData.add(5, new Object[]{ReExpense.getReadableCategory("plumbing"), "plumbing"});
        expenseCategoryData.add(6, new Object[]{ReExpense.getReadableCategory("communications"), "communications"});
        expenseCategoryData.add(7, new Object[]{ReExpense.getReadableCategory("furniture"), "furniture"});
        expenseCategoryData.add(8, new Object[]{ReExpense.getReadableCategory("other"), "other"});
        // Pre-fill from the first filter whose category is non-empty; later filters are ignored.
        // For example, with [A(category null), B(category "plumbing")] the field shows the
        // readable name of plumbing and chosenCategory becomes "plumbing".
        for (int i = 0; i < filters.size(); i++) {
            if (!RStringUtils.isEmpty(filters.get(i).category)) {
                expenseCategoryFilter.setText(ReExpense.getReadableCategory(filters.get(i).category));
                chosenCategory = filters.get(i).category;
                break;
            }
        }
        expenseCategoryFilter.setAdapter(new FiltersDropDownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, expenseCategoryData));
        // Tapping the field hides the soft keyboard and opens the whole list, so a value is chosen
        // from the rows rather than typed; getActivity is null once the fragment is detached.
        expenseCategoryFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                expenseCategoryFilter.showDropDown();
            }
        });
        expenseCategoryFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                expenseCategoryFilter.dismissDropDown();
                expenseCategoryFilter.setText((String)expenseCategoryData.get(position)[0]);
                chosenCategory = (String)expenseCategoryData.get(position)[1];
            }
        });

        final AutoCompleteTextView authorFilter = view.findViewById(R.id.author);
        // Rows are {name, id}, and the (long) cast in onItemClick unboxes the second entry as a
        // Long, which is why the blank row uses the long literal 0l rather than an int.
        final List<Object[]> authorData = UsersUtil.getAllUsersNamesIds();
        for (int i = 0; i < filters.size(); i++) {
            // The author name is looked up by id without checking that the id has a row in
            // authorData, so the stored author id is kept on save even if no row matches it.
            if (filters.get(i).authorId != 0) {
                authorFilter.setText(UsersUtil.getUserName(filters.get(i).authorId));
                chosenAuthorId = filters.get(i).authorId;
                break;
            }
        }
        // The blank row is inserted after pre-fill, at index 0; selecting it sets chosenAuthorId
        // back to 0.
        authorData.add(0,new Object[]{"",0l});
        authorFilter.setAdapter(new FiltersDropDownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, authorData));
        authorFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                authorFilter.showDropDown();
            }
        });
        authorFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                authorFilter.dismissDropDown();
                authorFilter.setText((String)authorData.get(position)[0]);
                chosenAuthorId = (long)authorData.get(position)[1];
            }
        });

        final AutoCompleteTextView expenseStateFilter = view.findViewById(R.id.state);
        final List<Object[]> expenseStateData = new ArrayList<>();
        expenseStateData.add(0, new Object[]{"", ""});
        expenseStateData.add(1, new Object[]{getString(R.string.in_expenses_plan), "created"});
        expenseStateData.add(2, new Object[]{getString(R.string.bought), "completed"});
        for (int i = 0; i < filters.size(); i++) {
            if (!RStringUtils.isEmpty(filters.get(i).expenseState)) {
                // Any state other than "created" gets the bought label, while chosenState keeps
                // the raw code from the filter.
                if (filters.get(i).expenseState.equals("created")) {
                    expenseStateFilter.setText(getString(R.string.in_expenses_plan));
                } else {
                    expenseStateFilter.setText(getString(R.string.bought));
                }
                chosenState = filters.get(i).expenseState;
                break;
            }
        }
        expenseStateFilter.setAdapter(new FiltersDropDownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, expenseStateData));
        expenseStateFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                expenseStateFilter.showDropDown();
            }
        });
        expenseStateFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                expenseStateFilter.dismissDropDown();
                expenseStateFilter.setText((String)expenseStateData.get(position)[0]);
                chosenState = (String)expenseStateData.get(position)[1];
            }
        });

        final AutoCompleteTextView expenseTaskTypeFilter = view.findViewById(R.id.task_type);
        // Stage rows of the current project as {name, Long id}, with a blank row of id 0 added at
        // the front.
        final List<Object[]> expenseTaskTypeData = CurrentProjectHolder.getInstance().getStagesNamesAndIds();
        expenseTaskTypeData.add(0, new Object[]{"", 0l});
        // Search the stage rows for the first filter's non-zero stageId; the labelled break leaves
        // both loops on the first match. If that id is not among the current project's stages, the
        // field stays blank and chosenTaskType stays 0, so saving drops the stage criterion. Row 0
        // cannot match because stageId != 0 is checked first.
        found: for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).stageId != 0) {
                for (int j = 0; j < expenseTaskTypeData.size(); j++) {
                    if (((long) expenseTaskTypeData.get(j)[1]) == filters.get(i).stageId) {
                        expenseTaskTypeFilter.setText((String) expenseTaskTypeData.get(j)[0]);
                        chosenTaskType = filters.get(i).stageId;
                        break found;
                    }
                }
            }
        }
        expenseTaskTypeFilter.setAdapter(new FiltersDropDownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, expenseTaskTypeData));
        expenseTaskTypeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                expenseTaskTypeFilter.showDropDown();
            }
        });
        expenseTaskTypeFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                expenseTaskTypeFilter.dismissDropDown();
                expenseTaskTypeFilter.setText((String)expenseTaskTypeData.get(position)[0]);
                // chosenTaskType holds a stage id, and save writes it to filter.stageId.
                chosenTaskType = (long)expenseTaskTypeData.get(position)[1];
            }
        });

        final AutoCompleteTextView expenseTaskFilter = view.findViewById(R.id.task);
        final List<Object[]> expenseTaskData = CurrentProjectHolder.getInstance().getTasksNamesAndIds();
        expenseTaskData.add(0, new Object[]{"", 0l});
        // Same lookup as for stages but against the current project's tasks; an unknown taskId
        // leaves the field blank and chosenTaskId at 0.
        found: for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).taskId != 0) {
                for (int j = 0; j < expenseTaskData.size(); j++) {
                    if (((long) expenseTaskData.get(j)[1]) == filters.get(i).taskId) {
                        expenseTaskFilter.setText((String) expenseTaskData.get(j)[0]);
                        chosenTaskId = filters.get(i).taskId;
                        break found;
                    }
                }
            }
        }
        expenseTaskFilter.setAdapter(new FiltersDropDownAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, expenseTaskData));
        expenseTaskFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                expenseTaskFilter.showDropDown();
            }
        });
        expenseTaskFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                expenseTaskFilter.dismissDropDown();
                expenseTaskFilter.setText((String)expenseTaskData.get(position)[0]);
                chosenTaskId = (long)expenseTaskData.get(position)[1];
            }
        });

        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is rebuilt from the chosen fields rather than edited, so at most one
                // filter remains. For example, category "plumbing" with author, task and stage at
                // 0 and state empty yields one filter with only category set; with every field
                // unset the list ends up empty, the same result as clear.
                filters.clear();
                if (chosenTaskId != 0 || !RStringUtils.isEmpty(chosenCategory) || !RStringUtils.isEmpty(chosenState) || chosenAuthorId != 0 || chosenTaskType != 0) {
                    ExpenseFilter filter = new ExpenseFilter();
                    filter.taskId = chosenTaskId;
                    filter.authorId = chosenAuthorId;
                    filter.stageId = chosenTaskType;
                    filter.category = chosenCategory;
                    filter.expenseState = chosenState;
                    filters.add(filter);
                }
                // The list is stored on User in every case; the refresh callback is only made when
                // the parent is a MainProjectFlow.
                User.getInstance().setExpenseFilters(filters);
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                    ((MainProjectFlow)getParentFragment()).onExpenseSortOrFiltersChanged();
                }
            }
        });
        view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores an empty list and notifies the parent; the drop-down texts and chosen
                // fields on this screen are left as they were.
                filters.clear();
                User.getInstance().setExpenseFilters(filters);
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                    ((MainProjectFlow)getParentFragment()).onExpenseSortOrFiltersChanged();
                }
            }
        });

        return view;
    }
}
