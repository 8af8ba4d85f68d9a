/*
 * Lists expenses in a RecyclerView in one of two modes, chosen by whether a task was given: the
 * current project's expenses with saved filters, a debounced search box, a sort order and budget
 * stats, or one task's non-archived expenses as they come. allExpenses holds the source and
 * filteredExpenses is what the adapter reads; fillFilteredExpenses rebuilds the second from the
 * first through filters, search text and a cached comparator. Row and button clicks go to a
 * MainProjectFlow or TaskDetailsFragment parent. The public methods onSortOrFiltersChanged,
 * onSpendingsListChanged and onExpenseChanged let other code refresh the list after the view
 * exists.
 */
package llc.mis.progres.project.expenses;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.EventsLogger;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReProject;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.project.tasks_section.TaskDetailsFragment;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.RNumbersUtil;
import llc.mis.progres.util.RStringUtils;

public class ExpensesFragment extends Fragment {

    ImageView sortIcon;
    TextView sortTypeText, filtersCount, totalSpent, budget, changeFromEstimate;
    RecyclerView expensesList;
    ExpensesAdapter adapter;
    /**
     * Null selects project mode in onCreateView; non-null shows only this task's expenses.
     */
    ReTask task;
    /**
     * Source list; filteredExpenses is derived from it and never written back.
     */
    List<ReExpense> allExpenses;
    /**
     * The list the adapter binds; it may be replaced by a new list from the search step, so the
     * adapter reads this field on every call.
     */
    List<ReExpense> filteredExpenses;
    ReProject project;
    ProgressBar budgetCompletion;
    Handler handler = new Handler();
    EditText search;
    /**
     * Kept so the next keystroke can remove the still-pending search run.
     */
    Runnable searchThrottle;
    String searchValue;

    FrameLayout fullScreenData;

    /**
     * Loaded lazily from User and reloaded whenever the filter text or sort settings change.
     */
    List<ExpenseFilter> filters;

    /**
     * Cached sort comparator; null means it is rebuilt from the User sort type and order on next
     * use.
     */
    Comparator currentComparator;

    public static ExpensesFragment newInstance() {
        return new ExpensesFragment();
    }

    /**
     * Task mode: the fragment shows that task's expenses with the small layout and no filters,
     * search or stats.
     */
    public static ExpensesFragment newInstance(ReTask task){
        ExpensesFragment fragment = new ExpensesFragment();
        fragment.task = task;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        project = getProject();
        // With no current project no view is returned, and a MainProjectFlow parent is asked to
        // show the project chooser instead.
        if (CurrentProjectHolder.getInstance().getCurrentUsedProject() == null){
            if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow){
                ((MainProjectFlow)getParentFragment()).showFullScreenChooseProjectFragment();
            }
            return null;
        }

        if (task == null) {
            view = inflater.inflate(R.layout.spendings_section_big, container, false);
            TextView pt = view.findViewById(R.id.project_title);
            pt.setText(getProject().title);
            fullScreenData = view.findViewById(R.id.full_screen_data);

            sortIcon = view.findViewById(R.id.sort_order_icon);
            // Sort order 0 is shown by rotating the icon 180 degrees, and the click handler below
            // keeps that pairing.
            if (User.getInstance().getExpenseSortOrder() == 0) {
                sortIcon.setRotation(180);
            }
            sortIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips both together: rotation 180 becomes 0 and stores order 1, rotation 0
                    // becomes 180 and stores order 0.
                    float current = sortIcon.getRotation();
                    sortIcon.setRotation(current==180?0:180);
                    User.getInstance().setExpenseSortOrder(current==180?1:0);
                    // Dropping the cached comparator makes the refill build one for the new order.
                    currentComparator = null;
                    onSortOrFiltersChanged();
                }
            });

            int sortType = User.getInstance().getExpenseSortType();
                sortTypeText = view.findViewById(R.id.sort_type);
                sortTypeText.setText(ReExpense.getSortTypeName(getResources(), sortType));
                sortTypeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getParentFragment()!=null && getParentFragment() instanceof MainProjectFlow){
                            ((MainProjectFlow)getParentFragment()).showFullScreenExpenseSortTypes();
                        }
                    }
                });

                filtersCount = view.findViewById(R.id.filters);
                filtersCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getParentFragment()!=null && getParentFragment() instanceof MainProjectFlow){
                            ((MainProjectFlow)getParentFragment()).showFullScreenExpenseFilters(filters);
                        }
                    }
                });

                search = view.findViewById(R.id.search);
                search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Cancel the pending search before posting a new one. Only text left
                        // unchanged for 300 ms refills the list through the search.
                        handler.removeCallbacks(searchThrottle);
                        // The runnable is posted to the field Handler, so it runs on the thread
                        // whose looper that Handler was created on.
                        searchThrottle = new Runnable() {
                            @Override
                            public void run() {
                                fillFilteredExpenses();
                                adapter.notifyDataSetChanged();
                            }
                        };
                        // Typing three characters quickly posts three times, each cancelling the
                        // last, so only one refill runs 300 ms after the final character.
                        int millisDelay = 300;
                        // debounce search input
                        handler.postDelayed(searchThrottle, millisDelay);

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });


                // Loads the filters field from User before fillFilteredExpenses needs it.
                updateFiltersText();


                expensesList = view.findViewById(R.id.spendings_list);
                allExpenses = CurrentProjectHolder.getInstance().getAllExpenses();
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                expensesList.setLayoutManager(layoutManager);
                // Filled before the adapter is set so the first layout already has rows.
                fillFilteredExpenses();
                adapter = new ExpensesAdapter();
                expensesList.setAdapter(adapter);

                totalSpent = view.findViewById(R.id.total_spent);
                TextView totalSpentSign = view.findViewById(R.id.total_spent_sign);
                totalSpentSign.setText(getProject().getCurrencySign());

                budget = view.findViewById(R.id.total_budget);
                changeFromEstimate = view.findViewById(R.id.change_from_estimate);

                budgetCompletion = view.findViewById(R.id.budget_progress);
                budgetCompletion.setMax(100);

            // Runs only after totalSpent, budget, changeFromEstimate and budgetCompletion are
            // bound, since it writes to each of them.
            updateExpenseStats();

        } else {
            view = inflater.inflate(R.layout.spendings_section_small, container, false);
            expensesList = view.findViewById(R.id.spendings_list);
            allExpenses = task.getNonArchievedSpendings();
            // Both fields point at the same list here; task mode applies no filters, search or
            // sort.
            filteredExpenses = allExpenses;
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            expensesList.setLayoutManager(layoutManager);
            adapter = new ExpensesAdapter();
            expensesList.setAdapter(adapter);
            // The callback does nothing with the response, so the rows shown come from the task
            // object.
            ApiManager.getInstance().getExpensesForTask(task.id, new ApiRequestCallback() {
                @Override
                public void onApiRequestResult(ApiResponse response) {

                }
            });
        }

        View addSpendingFloatButton = view.findViewById(R.id.add_spending);
        if (task != null){
            // The add button stays visible only for tasks that are in progress, new or declined.
            if (!task.isInProgress() && !task.isNew() && !task.isDeclined() ) {
                addSpendingFloatButton.setVisibility(View.GONE);
            }
        }
        addSpendingFloatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment()!=null && getParentFragment() instanceof MainProjectFlow){
                    KeyboardUtil.hideSoftKeyboard(getActivity());
                    ((MainProjectFlow)getParentFragment()).showFullscreenAddSpending(task);
                }else if (getParentFragment()!=null && getParentFragment() instanceof TaskDetailsFragment){
                    ((TaskDetailsFragment)getParentFragment()).addSpendingClicked();
                }
            }
        });
        if (getParentFragment()!=null && getParentFragment() instanceof MainProjectFlow){
            ((MainProjectFlow)getParentFragment()).updateNavMenuStatus(3);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // SOFT_INPUT_ADJUST_PAN makes the window pan rather than resize when the keyboard opens
        // over the search box.
        if (getActivity() != null && getActivity().getWindow() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Reuses the same list object when it can, clearing it first. An expense is kept only if it
     * passes every filter; the search text then narrows the result and the final list is sorted.
     * Expects the search field to be bound, which happens only in project mode.
     */
    private List<ReExpense> fillFilteredExpenses() {

        if (filteredExpenses == null) {
            filteredExpenses = new ArrayList<>();
        } else {
            filteredExpenses.clear();
        }

        // An empty source leaves an empty list and skips search and sort.
        if (allExpenses == null || allExpenses.size() == 0){
            return filteredExpenses;
        }

        if (filters == null) {
            filters = User.getInstance().getExpenseFilters();
        }

        if (filters == null || filters.size()==0){
           filteredExpenses.addAll(allExpenses);
        }else {
            for (int i =0;i<allExpenses.size();i++){
                ReExpense expense = allExpenses.get(i);
                boolean pass = true;
                // Filters combine with AND: with filters A and B, an expense passing A but failing
                // B is dropped at B and the loop stops there.
                for (int y=0;y<filters.size();y++){
                    if (!filters.get(y).expensePassesFilter(expense)) {
                        pass = false;
                        break;
                    }
                }
                if (pass) {
                    filteredExpenses.add(expense);
                }
            }
        }

        // Search runs after filters, so it only narrows what the filters kept.
        filterBySearchValue();



        // Sorts after search so the list that may have been replaced by the search step is the one
        // ordered.
        Collections.sort(filteredExpenses, getCurrentSortComparator());
        return filteredExpenses;
    }

    /**
     * Reads the box text on every call. Empty text leaves the list as it is; otherwise matches
     * from containsValue go into a new list that replaces filteredExpenses rather than being
     * removed in place.
     */
    private void filterBySearchValue(){
        searchValue = search.getText().toString();
        List<ReExpense> sp = new ArrayList();
        if (!RStringUtils.isEmpty(searchValue)){
            for (int i=0;i<filteredExpenses.size();i++){
                if (filteredExpenses.get(i).containsValue(searchValue)){
                    sp.add(filteredExpenses.get(i));
                }
            }
            filteredExpenses = sp;
        }
    }

    /**
     * Built once and reused until something sets currentComparator to null.
     */
    private Comparator getCurrentSortComparator() {
        if (currentComparator == null){
            currentComparator = ReExpense.getComparator(User.getInstance().getExpenseSortType(), User.getInstance().getExpenseSortOrder());
        }
        return currentComparator;
    }

    private void updateExpenseStats() {
        // Index 0 is read as the budget, 1 as the amount spent and 2 as what is left against the
        // budget.
        float[] queryResults = CurrentProjectHolder.getInstance().getExpenseStats();
        float price = queryResults[0];
        float spent = queryResults[1];
        float change = queryResults[2];
        // A negative remainder means the budget was exceeded.
        boolean unbudgeted = change < 0;

        // Budget 2000 and spent 500 give 500/2000*100 = 25. A zero budget makes the float quotient
        // infinite or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        int overallPercentage = (int)(spent/price*100);
        budgetCompletion.setProgress(overallPercentage);
        budget.setText(getString(R.string.budget)+" "+RNumbersUtil.getModifiedPrice(price)+" "+project.getCurrencySign());
        // The remainder is shown without sign: a change of -150 reads as exceeded 150, a change of
        // 150 as left 150.
        changeFromEstimate.setText((unbudgeted?getString(R.string.exceeded):getString(R.string.left))+" "+RNumbersUtil.getModifiedPrice(unbudgeted?change*-1:change)+" "+project.getCurrencySign());
        changeFromEstimate.setTextColor(unbudgeted?getContext().getResources().getColor(R.color.red_button):getContext().getResources().getColor(R.color.dark_green));
        totalSpent.setText(RNumbersUtil.getModifiedPrice(spent));
    }

    private ReProject getProject() {
        return CurrentProjectHolder.getInstance().getCurrentUsedProject();
    }

    /**
     * The comparator is cleared and filters reloaded before the refill so the new settings apply;
     * the sort label is updated to match.
     */
    public void onSortOrFiltersChanged(){
        currentComparator = null;
        filters = User.getInstance().getExpenseFilters();
        updateFiltersText();
        fillFilteredExpenses();
        int sortType = User.getInstance().getExpenseSortType();
        sortTypeText.setText(ReExpense.getSortTypeName(getResources(), sortType));
        adapter.notifyDataSetChanged();
    }

    /**
     * Also overwrites the filters field; with two saved filters the label reads as the filters
     * string followed by (2).
     */
    private void updateFiltersText() {
        filters = User.getInstance().getExpenseFilters();
        if (filters.size() > 0){
            filtersCount.setText(getString(R.string.filters) + " ("+filters.size()+")");
        }else{
            filtersCount.setText(getString(R.string.filters));
        }
    }


    /**
     * Every call reads the outer filteredExpenses field, so a replaced list is seen after
     * notifyDataSetChanged.
     */
    class ExpensesAdapter extends RecyclerView.Adapter<ExpensesFragment.SpendingHolder> {
        @Override
        public ExpensesFragment.SpendingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View spendingView = getLayoutInflater().inflate(R.layout.spending_list_item, parent, false);
            return new SpendingHolder(spendingView);
        }

        @Override
        public void onBindViewHolder(SpendingHolder holder, int position) {

            ReExpense spending = filteredExpenses.get(position);
            project.getCurrencySign();

            holder.attachmentIcon.setVisibility(spending.hasAttachments?View.VISIBLE:View.GONE);


                switch (spending.category) {
                    case "finishing_materials":
                        holder.type.setText(getString(R.string.finishing_materials));
                        break;
                    case "furniture":
                        holder.type.setText(getString(R.string.furniture));
                        break;
                    case "plumbing":
                        holder.type.setText(getString(R.string.plumbing));
                        break;
                    case "communications":
                        holder.type.setText(getString(R.string.communications));
                        break;
                    case "energy_system":
                        holder.type.setText(getString(R.string.energy_system));
                        break;
                    case "draft_materials":
                        holder.type.setText(getString(R.string.draft_materials));
                        break;
                    case "services":
                        holder.type.setText(getString(R.string.services));
                        break;
                    case "other":
                        holder.type.setText(getString(R.string.other));
                        break;
                }

            if (spending.isCompleted()) {
                    holder.status.setTextColor(getContext().getResources().getColor(R.color.green_button));
                    holder.status.setText(getString(R.string.bought));
                } else {
                    holder.status.setTextColor(getContext().getResources().getColor(R.color.orange));
                    holder.status.setText(getString(R.string.in_expenses_plan));
                }

            holder.name.setText(spending.title);

            boolean hasFactPrice = false;
            // A fact price counts only when finite and nonzero; otherwise the planned price is
            // shown dimmed.
            if (!Float.isNaN(spending.priceActual) && !Float.isInfinite(spending.priceActual) && spending.priceActual != 0) {
                hasFactPrice = true;
            }
            if (hasFactPrice){
                holder.oldPrice.setVisibility(View.VISIBLE);
                holder.price.setText(RNumbersUtil.getModifiedPrice(spending.priceActual) + " " + project.getCurrencySign());
                holder.price.setAlpha((float) 1);
                holder.oldPrice.setVisibility(View.VISIBLE);
                holder.oldPrice.setText(RNumbersUtil.getModifiedPrice(spending.pricePlanned) + " " + project.getCurrencySign());
                // ORs strike-through into the existing paint flags so other flags on the view are
                // kept.
                holder.oldPrice.setPaintFlags(holder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else{
                // INVISIBLE keeps the old price's space in the row so the layout does not shift
                // between rows.
                holder.oldPrice.setVisibility(View.INVISIBLE);
                holder.price.setText(RNumbersUtil.getModifiedPrice(spending.pricePlanned) + " " + project.getCurrencySign());
                holder.price.setAlpha((float) 0.2);
            }

            // A zero quantity shows nothing; otherwise quantity and measure are joined by a space.
            if (spending.quantity != 0){
                holder.amount.setText(spending.quantity+" "+spending.measure);
            }else{
                holder.amount.setText("");
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes by parent type: MainProjectFlow opens full-screen details,
                    // TaskDetailsFragment logs an analytics event first and then shows the
                    // details.
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow) getParentFragment()).showFullScreenExpenseDetails(spending);
                    } else if (getParentFragment() != null && getParentFragment() instanceof TaskDetailsFragment) {
                        EventsLogger.getFirebaseAnalytics().logEvent("open_expense_from_task", EventsLogger.createUserEventBundle());
                        ((TaskDetailsFragment) getParentFragment()).showSpendingDetails(spending);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero rows until the list exists.
            return filteredExpenses==null?0:filteredExpenses.size();
        }
    }

    /**
     * Looks up each row view once per inflated item so binding does not search the layout again.
     */
    class SpendingHolder extends RecyclerView.ViewHolder {
        TextView type;
        TextView status;
        TextView name;
        TextView price;
        TextView amount;
        TextView oldPrice;
        View attachmentIcon;

        public SpendingHolder(View itemView) {
            super(itemView);
            type = itemView.findViewById(R.id.type);
            status = itemView.findViewById(R.id.status);
            name = itemView.findViewById(R.id.name);
            price = itemView.findViewById(R.id.price);
            amount = itemView.findViewById(R.id.amount);
            oldPrice = itemView.findViewById(R.id.old_price);
            attachmentIcon = itemView.findViewById(R.id.attachment_icon);
        }
    }


    /**
     * A null task reloads the whole project list, its stats and filters. A non-null task switches
     * to that task's non-archived expenses, unfiltered, as onCreateView shows them.
     */
    public void onSpendingsListChanged(ReTask task) {
        if (task == null) {
            allExpenses = CurrentProjectHolder.getInstance().getAllExpenses();
            updateExpenseStats();
            fillFilteredExpenses();
            adapter.notifyDataSetChanged();
        } else {
            this.task = task;
            allExpenses = task.getNonArchievedSpendings();
            filteredExpenses = allExpenses;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Matching relies on ReExpense equality: the first equal element in each list is replaced with
     * the passed object. Only that row is redrawn; the list is not re-filtered or re-sorted, so
     * the row keeps its position even if the change would move or exclude it.
     */
    public void onExpenseChanged(ReExpense changedExpense) {

        if (allExpenses != null && allExpenses.contains(changedExpense)) {
            allExpenses.set(allExpenses.indexOf(changedExpense), changedExpense);
        }

        if (filteredExpenses != null && filteredExpenses.contains(changedExpense)) {
            filteredExpenses.set(filteredExpenses.indexOf(changedExpense), changedExpense);
            if (adapter != null){
                // The index is looked up again after the set and gives the same position, since an
                // equal element sits there.
                adapter.notifyItemChanged(filteredExpenses.indexOf(changedExpense));
            }
        }

    }
}
