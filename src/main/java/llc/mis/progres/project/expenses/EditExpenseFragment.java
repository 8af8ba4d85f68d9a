/*
 * A screen for creating a new expense or editing an existing one, with the mode fixed by which
 * newInstance factory filled the task or expense field. onCreateView wires the form, and most
 * fields share dataWatcher, which reruns validateData and turns the add or save button on or off.
 * There are three setups: editing a given expense (fields prefilled, parent task locked, delete
 * offered), creating under a given task (parent task locked), or free creation, where the parent
 * task is picked from a dialog listing stages and their tasks. createOrSaveExpense sends an update
 * or a create through ApiManager, and the callback notifies the parent fragment through the hook
 * that matches its type.
 */
package llc.mis.progres.project.expenses;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.EventsLogger;
import llc.mis.progres.R;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.project.tasks_section.TaskDetailsFragment;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.DialogUtils;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.RNumbersUtil;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.widgets.RoundedBlueTextView;

public class EditExpenseFragment extends Fragment {

    /**
     * The two radio buttons set the expense state: notPurchased maps to "created" and purchased to
     * "completed" in createOrSaveExpense.
     */
    RadioButton notPurchased, purchased;
    AutoCompleteTextView category;
    EditText title, amount, plannedPrice, date;
    AutoCompleteTextView measure;
    /**
     * Wraps the price field; its hint switches between planned and actual price as the radio
     * buttons change, while the field itself keeps the same value.
     */
    TextInputLayout priceHint;
    RoundedBlueTextView addExpense;

    View deleteExpense;
    AutoCompleteTextView parentTask;
    /**
     * Zero means no parent task has been chosen yet; validateData rejects the form while it is
     * zero.
     */
    long parentTaskId;
    /**
     * A flat list of stages and tasks; an entry whose task is null is a stage header, not a
     * choice.
     */
    List<ParentTaskListHolder> allTasksObject;

    View progress;

    /**
     * Kept as a field so that a row click in TasksItemsAdapter can dismiss the dialog after
     * picking a task.
     */
    Dialog parentTasksDialog;

    /**
     * Holds the API code of the category, such as "plumbing", not the localized text shown in the
     * field.
     */
    String selectedCategory;
    /**
     * Holds the date as year-month-day with zero padding, built in onDateSet, or the expense's own
     * dueDate when editing.
     */
    String selectedDate;
    ReTask task;
    /**
     * Only picks which analytics event name is logged after a successful create.
     */
    boolean fromTask;
    ReExpense expense;

    /**
     * Re-entrancy guard for the amount watcher, because rewriting the field fires that watcher
     * again.
     */
    private boolean changingAmountText;

    /**
     * A null task gives the free creation mode with the parent task picker; a non-null one locks
     * the parent task to it.
     */
    public static EditExpenseFragment newInstance(ReTask task) {
        EditExpenseFragment fragment = new EditExpenseFragment();
        fragment.task = task;
        if (task != null) {
            fragment.fromTask = true;
        }
        return fragment;
    }

    /**
     * Gives edit mode; task stays null, so onCreateView takes its first branch.
     */
    public static EditExpenseFragment newInstance(ReExpense spending) {
        EditExpenseFragment fragment = new EditExpenseFragment();
        fragment.expense = spending;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.spending_edit, container, false);

        priceHint = fragView.findViewById(R.id.planned_price_hint);
        progress = fragView.findViewById(R.id.progress);

        // Loaded once when the view is created; the parent task item listener and
        // TasksItemsAdapter both index into this same list.
        allTasksObject = CurrentProjectHolder.getInstance().getCurrentUsedProject().getAllTasksWithStages();

        addExpense = fragView.findViewById(R.id.add_spending);
        // The button stays inactive until validateData first passes.
        addExpense.setActivatable(false);
        addExpense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOrSaveExpense();
            }
        });
        deleteExpense = fragView.findViewById(R.id.delete);

        notPurchased = fragView.findViewById(R.id.not_purchased);
        // Radio changes do not pass through dataWatcher, so each listener reruns validation
        // itself, and only when its button becomes checked.
        notPurchased.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    priceHint.setHint(getString(R.string.planned_price));
                    if (validateData()) {
                        addExpense.setActivatable(true);
                    }
                }
            }
        });

        purchased = fragView.findViewById(R.id.purchased);
        purchased.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    priceHint.setHint(getString(R.string.actual_price));
                    if (validateData()) {
                        addExpense.setActivatable(true);
                    }
                }
            }
        });

        title = fragView.findViewById(R.id.title);
        title.addTextChangedListener(dataWatcher);

        amount = fragView.findViewById(R.id.amount);
        amount.addTextChangedListener(dataWatcher);
        // A second watcher on amount rounds any text that contains a dot, through
        // RNumbersUtil.getSingleDigitDouble, after stripping spaces. Text ending in a dot is left
        // alone so the user can still type "12." and go on. Clearing and then appending leaves the
        // cursor at the end. The guard flag stops the rewrite from reformatting its own output.
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!changingAmountText) {
                    if (s.length() > 0 && !s.toString().endsWith(".") && s.toString().contains(".")) {
                        changingAmountText = true;
                        String refactoredAmountText = RNumbersUtil.getSingleDigitDouble(Double.parseDouble(s.toString().replace(" ", "")));
                        amount.setText("");
                        amount.append(refactoredAmountText);
                        changingAmountText = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        plannedPrice = fragView.findViewById(R.id.planned_price);
        plannedPrice.addTextChangedListener(dataWatcher);

        // DatePicker months start at zero, so one is added, and both parts are padded to two
        // digits: month 2 and day 5 give "-03-05". The readable form goes into the field, and the
        // raw form is kept in selectedDate for the API.
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String monthOfYear = "";
                String dayOfMonthString = "";

                int monthOfYearInt = month + 1;
                if (monthOfYearInt > 9) {
                    monthOfYear = monthOfYear + monthOfYearInt;
                } else {
                    monthOfYear = "0" + monthOfYearInt;
                }
                if (dayOfMonth > 9) {
                    dayOfMonthString = dayOfMonthString + dayOfMonth;
                } else {
                    dayOfMonthString = "0" + dayOfMonth;
                }

                selectedDate = year + "-" + monthOfYear + "-" + dayOfMonthString;

                date.setText(DateTimeUtils.dateToReadable(selectedDate));
            }
        };

        // Tapping the field opens a picker set to today; the new text then reaches dataWatcher
        // like any other edit.
        date = fragView.findViewById(R.id.date);
        date.addTextChangedListener(dataWatcher);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(getContext(), dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        category = fragView.findViewById(R.id.category);
        category.addTextChangedListener(dataWatcher);
        // Each Category pairs a localized label with the code sent to the API. The label is what
        // the drop-down shows, because toString returns name.
        final Category[] categories = new Category[]{new Category(getString(R.string.services), "services"),
            new Category(getString(R.string.spending_type_draft), "draft_materials"),
            new Category(getString(R.string.spending_type_finishing), "finishing_materials"),
            new Category(getString(R.string.energy_system), "energy_system"),
            new Category(getString(R.string.plumbing), "plumbing"),
            new Category(getString(R.string.communications), "communications"),
            new Category(getString(R.string.furniture), "furniture"),
            new Category(getString(R.string.other), "other")};

        final ArrayAdapter<Category> catAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, categories);
        category.setAdapter(catAdapter);
        category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                category.dismissDropDown();
                // Only the code is stored, while the field shows the label; typing in the field by
                // hand does not change selectedCategory.
                selectedCategory = catAdapter.getItem(position).code;
                category.setText(catAdapter.getItem(position).name);
            }
        });
        category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                // The field's text filters the list; the drop-down offers every entry.
                catAdapter.getFilter().filter(null);
                category.showDropDown();
            }
        });

        measure = fragView.findViewById(R.id.measure);
        measure.addTextChangedListener(dataWatcher);
        final String[] measures = new String[]{getString(R.string.kg), getString(R.string.liter),
            getString(R.string.m2), getString(R.string.m3), getString(R.string.pog_m), getString(R.string.amount_simple), getString(R.string.receipt)};
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, measures);
        measure.setAdapter(adapter);
        // Unlike category, the chosen measure is kept as its displayed text and sent as typed.
        measure.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                measure.dismissDropDown();
                measure.setText(measures[position]);
            }
        });
        measure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                }
                // The field's text filters the list; the drop-down offers every entry.
                adapter.getFilter().filter(null);
                measure.showDropDown();
            }
        });

        parentTask = fragView.findViewById(R.id.parent_task);
        parentTask.addTextChangedListener(dataWatcher);
        // Header rows, which have a null task, are ignored, so only real tasks can be chosen here.
        parentTask.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (allTasksObject.get(position).task != null) {
                    parentTask.dismissDropDown();
                    parentTaskId = allTasksObject.get(position).task.id;
                    parentTask.setText(allTasksObject.get(position).task.title);
                }
            }
        });

        fragView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // Edit mode: the expense's task cannot be changed, so the picker look is removed and its
        // container hidden, though parentTaskId is still filled in for validation.
        if (task == null && expense != null) {
            parentTask.setCompoundDrawables(null, null, null, null);
            parentTask.setTextColor(getResources().getColor(R.color.dark_blue_text_color_opaque));
            fragView.findViewById(R.id.parent_task_container).setVisibility(View.GONE);

            ReTask taskToShow = CurrentProjectHolder.getInstance().getTask(expense.taskId);

            // Editing an existing expense
            addExpense.setText(getString(R.string.save));
            // Delete is offered only while the owning task is new, in progress or declined; in any
            // other task state the button is hidden.
            if (taskToShow.isNew() || taskToShow.isInProgress() || taskToShow.isDeclined()) {
                deleteExpense.setVisibility(View.VISIBLE);
            } else {
                deleteExpense.setVisibility(View.GONE);
            }
            deleteExpense.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showDeleteConfirmation(getActivity(), getString(R.string.delete_expense), new DialogUtils.DialogCallback() {
                        @Override
                        public void onAccepted() {
                            showProgress(true);
                            ApiManager.getInstance().deleteExpense(expense, new ApiRequestCallback() {
                                @Override
                                public void onApiRequestResult(ApiResponse response) {
                                    showProgress(false);
                                    // The request type is checked before the status, so the result
                                    // is handled only when it belongs to a delete request.
                                    if (response.requestType == ApiManager.DELETE_EXPENSE) {
                                        if (ResponseStatus.isSuccess(response.code)) {
                                            if (getParentFragment() != null && getParentFragment() instanceof ExpenseDetailsFragment) {
                                                ((ExpenseDetailsFragment) getParentFragment()).onExpenseDeleted();
                                            }
                                        } else if (getView() != null) {
                                            DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_to_delete_spending));
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            });

            parentTask.setText(taskToShow.title);
            parentTaskId = taskToShow.id;
            title.setText(expense.title);

            // Maps the stored code back to its localized label. An unknown code leaves the field
            // text unchanged, but selectedCategory still keeps the raw code, so a save sends it
            // back unchanged.
            switch (expense.category) {
                case "services":
                    this.category.setText(getString(R.string.services));
                    break;
                case "draft_materials":
                    this.category.setText(getString(R.string.spending_type_draft));
                    break;
                case "finishing_materials":
                    this.category.setText(getString(R.string.spending_type_finishing));
                    break;
                case "energy_system":
                    this.category.setText(getString(R.string.energy_system));
                    break;
                case "plumbing":
                    this.category.setText(getString(R.string.plumbing));
                    break;
                case "communications":
                    this.category.setText(getString(R.string.communications));
                    break;
                case "furniture":
                    this.category.setText(getString(R.string.furniture));
                    break;
                case "other":
                    this.category.setText(getString(R.string.other));
                    break;
            }
            selectedCategory = expense.category;
            // A quantity of zero is treated as unset and leaves the field empty; on save, an empty
            // field becomes zero again.
            if (expense.quantity != 0) {
                amount.setText(RNumbersUtil.getSingleDigitDouble(expense.quantity));
            }
            measure.setText(expense.measure);

            // A completed expense shows its actual price and any other shows the planned price,
            // both in the one price field.
            plannedPrice.setText(RNumbersUtil.getModifiedPrice(expense.state.equals("completed") ? expense.priceActual : expense.pricePlanned));

            // A dueDate of the literal text "null" is shown as an empty field, while selectedDate
            // keeps the raw value.
            date.setText(DateTimeUtils.dateToReadable(expense.dueDate.equals("null") ? "" : expense.dueDate));
            selectedDate = expense.dueDate;

            // Checking a radio here fires its listener, which sets the matching price hint and may
            // turn the button on with the prefilled data.
            if (expense.isCompleted()) {
                purchased.setChecked(true);
            } else {
                notPurchased.setChecked(true);
            }
        } else if (task != null && expense == null){
            parentTask.setCompoundDrawables(null, null, null, null);
            parentTask.setTextColor(getResources().getColor(R.color.dark_blue_text_color_opaque));
            parentTask.setText(task.title);
            notPurchased.setChecked(true);
            parentTaskId = task.id;
        }else {
            notPurchased.setChecked(true);
            parentTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        KeyboardUtil.hideSoftKeyboard(getActivity());
                    }
                    // With no stages or tasks to list, a snackbar is shown instead of an empty
                    // dialog.
                    if (allTasksObject != null && allTasksObject.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        View dialogLayout = getLayoutInflater().inflate(R.layout.parent_tasks_list, null);
                        RecyclerView list = dialogLayout.findViewById(R.id.list);
                        list.setLayoutManager(new LinearLayoutManager(getActivity()));
                        list.setAdapter(new TasksItemsAdapter());
                        builder.setView(dialogLayout);
                        parentTasksDialog = builder.create();
                        parentTasksDialog.show();
                    } else {
                        Snackbar.make(getView(), getString(R.string.no_tasks_in_progress), Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }

        return fragView;
    }

    /**
     * Shared by title, amount, price, date, category, measure and parent task, so any edit to them
     * rechecks the form and can turn the button off again.
     */
    TextWatcher dataWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (validateData()) {
                addExpense.setActivatable(true);
            } else {
                addExpense.setActivatable(false);
            }
        }
    };

    /**
     * The form passes only with one state checked, a parent task chosen and both title and price
     * non-empty; category, amount, measure and date are optional. For example, title "Cement" and
     * price "1 200" with parentTaskId still zero gives false.
     */
    private boolean validateData() {
        if (!notPurchased.isChecked() && !purchased.isChecked()) {
            return false;
        }
        return !(parentTaskId == 0 || RStringUtils.isEmpty(title.getText().toString()) || RStringUtils.isEmpty(plannedPrice.getText().toString()));
    }

    /**
     * Reads the form, shows progress, and sends it. A non-null expense means an update of that
     * expense id; otherwise a new expense is created under parentTaskId.
     */
    private void createOrSaveExpense() {
        showProgress(true);

        String state;
        if (notPurchased.isChecked()) {
            state = "created";
        } else {
            state = "completed";
        }
        String category = selectedCategory;
        String measure = this.measure.getText().toString();
        String title = this.title.getText().toString();
        String quantityStr = amount.getText().toString();
        // An empty amount is sent as zero, matching the edit prefill, which leaves zero quantities
        // blank.
        double quantity = RStringUtils.isEmpty(quantityStr) ? 0 : Double.parseDouble(quantityStr);
        // Spaces are removed before parsing, so a formatted price like "1 200" becomes 1200. The
        // one price field is sent in this argument in both states.
        float plannedPrice = Float.parseFloat(this.plannedPrice.getText().toString().replace(" ", ""));

        if (expense != null) {
            ApiManager.getInstance().updateExpense(expense.id, title, category, state, quantity, measure, plannedPrice, selectedDate, new ApiRequestCallback() {
                @Override
                public void onApiRequestResult(ApiResponse response) {
                    showProgress(false);
                    if (ResponseStatus.isSuccess(response.code)) {
                        // Only an ExpenseDetailsFragment parent receives the updated expense,
                        // taken from response.extra; under any other parent the success is silent.
                        if (getParentFragment() != null && getParentFragment() instanceof ExpenseDetailsFragment) {
                            EventsLogger.getFirebaseAnalytics().logEvent("edit_expense", EventsLogger.createUserEventBundle());
                            ((ExpenseDetailsFragment) getParentFragment()).onExpenseUpdated((ReExpense) response.extra);
                        }

                    } else if (getView() != null) {
                        DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_updating_spending));
                    }
                }
            });
        } else {
            ApiManager.getInstance().createSpending(title, category, state, quantity, measure, plannedPrice, selectedDate, parentTaskId, new ApiRequestCallback() {
                @Override
                public void onApiRequestResult(ApiResponse response) {
                    showProgress(false);
                    if (ResponseStatus.isSuccess(response.code)) {
                        // The event name only records where creation started: from a task, or from
                        // the expenses list.
                        if (fromTask) {
                            EventsLogger.getFirebaseAnalytics().logEvent("add_expense_from_task", EventsLogger.createUserEventBundle());
                        } else {
                            EventsLogger.getFirebaseAnalytics().logEvent("add_expense_from_expenses", EventsLogger.createUserEventBundle());
                        }
                        // The parent's type picks the refresh hook: MainProjectFlow reloads its
                        // spendings and TaskDetailsFragment reloads its expenses.
                        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                            ((MainProjectFlow) getParentFragment()).onSpendingsListChanged(true);
                        } else if (getParentFragment() != null && getParentFragment() instanceof TaskDetailsFragment) {
                            ((TaskDetailsFragment) getParentFragment()).onExpensesListChanged();
                        }
                    } else if (getView() != null) {
                        // Once the screen is left, there is nothing to show the error on.
                        Snackbar.make(getView(), getString(R.string.failed_creating_spending), Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Toggles the progress view shown while a create, update or delete request is running.
     */
    private void showProgress(boolean show) {
        if (show) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * A drop-down entry for the category field; name is shown and code is stored.
     */
    class Category {
        String name;
        String code;

        public Category(String name, String code) {
            this.name = name;
            this.code = code;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Lists allTasksObject in the parent task dialog. View type 1 is a stage header and type 2 a
     * selectable task, decided by whether the entry's task is null.
     */
    class TasksItemsAdapter extends RecyclerView.Adapter<TaskItemHolder> {

        @Override
        public int getItemViewType(int position) {
            if (allTasksObject.get(position).task == null) {
                return 1;
            }
            return 2;
        }

        @Override
        public TaskItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parent_task_item_stage, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parent_task_item_task, parent, false);
            }
            return new TaskItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TaskItemHolder holder, int position) {
            final ParentTaskListHolder hd = allTasksObject.get(position);
            if (holder.getItemViewType() == 1) {
                holder.name.setText(hd.title);
                // Holders are recycled, so the listener is cleared to stop a header row from
                // keeping a task row's click action.
                holder.itemView.setOnClickListener(null);
            } else {
                holder.name.setText(hd.task.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking a task sets the id and the text, which triggers dataWatcher,
                        // then closes the dialog kept in parentTasksDialog.
                        parentTaskId = hd.task.id;
                        parentTask.setText(hd.task.title);
                        parentTasksDialog.dismiss();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // A null task list counts as empty, so the adapter shows no rows.
            if (allTasksObject == null) {
                return 0;
            }
            return allTasksObject.size();
        }
    }

    /**
     * Holds the single text view shared by the stage and task row layouts.
     */
    class TaskItemHolder extends RecyclerView.ViewHolder {
        TextView name;

        public TaskItemHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.text);
        }
    }
}
