/*
 * Lets the user enter the actual price of an expense and submit it to complete that expense. The
 * complete button is activatable only while the entered text parses to a finite float. A click
 * hides the keyboard, shows progress and sends the expense and price through
 * ApiManager.completeExpense. On success the returned expense goes to a parent
 * ExpenseDetailsFragment; on failure a snackbar shows the error.
 */
package llc.mis.progres.project.expenses;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.R;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.util.DialogUtils;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.widgets.RoundedBlueTextView;

public class CompleteExpenseFragment extends Fragment {
    /**
     * Set by newInstance, or looked up again in onCreateView after recreation; if it stays null,
     * no view is bound.
     */
    ReExpense expense;
    View progress;
    EditText actualPrice;
    /**
     * Starts inactive; the text watcher on actualPrice toggles it on each edit.
     */
    RoundedBlueTextView complete;

    /**
     * The expense is held in a field, and its id in the arguments, so that a fragment the system
     * recreates can look it up again before onCreateView reads its title.
     */
    public static CompleteExpenseFragment newInstance(ReExpense spending) {
        CompleteExpenseFragment instance = new CompleteExpenseFragment();
        instance.expense = spending;
        Bundle args = new Bundle();
        args.putLong("expense_id", spending.id);
        instance.setArguments(args);
        return instance;
    }

    @Override public View onCreateView(LayoutInflater
            inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.spending_complete, container, false);
        // Recreated by the system: the expense is found again by its id. When the current project
        // is not loaded, the view is left unbound, as the parent details screen does.
        if (expense == null)
            expense = CurrentProjectHolder.getInstance().getExpense(getArguments().getLong("expense_id"));
        // The fields progress, actualPrice and complete stay null here, and no listeners are
        // attached.
        if (expense == null)
            return rootView;
        progress = rootView.findViewById(R.id.progress);

        TextView title = rootView.findViewById(R.id.title);
        title.setText(expense.title);

        actualPrice = rootView.findViewById(R.id.actual_price);

        actualPrice.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strVal = s.toString();
                if (!RStringUtils.isEmpty(strVal)) {
                    // Partial input such as "." or "-" is not a number yet
                    try {
                        // For example, "12.5" gives 12.5 and makes the button activatable, while
                        // "1e40" overflows to Infinity and "NaN" parses to NaN, and both make it
                        // inactive.
                        float val = Float.parseFloat(strVal);
                        if (Float.isNaN(val) || Float.isInfinite(val)) {
                            complete.setActivatable(false);
                        } else {
                            complete.setActivatable(true);
                        }
                    } catch (NumberFormatException e) {
                        // Text such as "." or "abc" throws here and leaves the button inactive.
                        complete.setActivatable(false);
                    }

                } else {
                    // Clearing the field deactivates the button again.
                    complete.setActivatable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        complete = rootView.findViewById(R.id.complete);
        // Inactive until the first edit, because the watcher only runs on text changes.
        complete.setActivatable(false);
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.hideSoftKeyboard(getActivity());

                // Progress is hidden first thing in the callback, whatever the response code.
                progress.setVisibility(View.VISIBLE);

                // The price is parsed again from the current text, which is the text the watcher
                // last checked.
                ApiManager.getInstance().completeExpense(expense,
                        Float.parseFloat(actualPrice.getText().toString()), new ApiRequestCallback() {
                            @Override public void onApiRequestResult(ApiResponse response) {
                                progress.setVisibility(View.GONE);
                                if (ResponseStatus.isSuccess(response.code)) {
                                    // On success the response's extra carries the updated expense;
                                    // this local variable shadows the field, which keeps the old
                                    // object.
                                    ReExpense expense = (ReExpense) response.extra;
                                    // Only a parent ExpenseDetailsFragment receives the update;
                                    // under any other host, success only hides the progress view.
                                    if (getParentFragment() != null && getParentFragment() instanceof ExpenseDetailsFragment) {
                                        ((ExpenseDetailsFragment) getParentFragment()).onExpenseUpdated(expense);
                                    }
                                } else if (getView() != null) {
                                    // Once the screen is left, there is nothing to show the error on.
                                    DialogUtils.showSnackBarRequestError(response.code, getView(),
                                            getString(R.string.failed_completing_spending));
                                }
                            }
                        });
            }
        });


        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The activity is null once the fragment is detached, so the back action is
                // skipped then.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        return rootView;
    }
}
