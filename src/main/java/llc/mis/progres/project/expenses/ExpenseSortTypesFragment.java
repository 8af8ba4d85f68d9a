/*
 * Shows the expense sort order as a radio group and saves the choice on the User singleton as an
 * integer from 0 to 4: created date, due date, title, planned price or actual price. The stored
 * value checks the matching button when the view is created. Save maps the checked button back to
 * its number and either stores it and asks a MainProjectFlow parent to refresh, or just closes the
 * full-screen view when nothing changed.
 */
package llc.mis.progres.project.expenses;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.project.MainProjectFlow;

public class ExpenseSortTypesFragment extends Fragment {
    public static ExpenseSortTypesFragment newInstance() {
        return new ExpenseSortTypesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.expense_sort_types, container, false);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                    ((MainProjectFlow)getParentFragment()).hideFullScreen();
                }
            }
        });

        // Read once and captured by the save listener as the baseline for the change check; a
        // stored value outside 0 to 4 leaves every button unchecked.
        final int sortType = User.getInstance().getExpenseSortType();

        ((RadioButton) view.findViewById(R.id.sort_created_at)).setChecked(sortType == 0);
        final RadioButton sortDueDate = view.findViewById(R.id.sort_due_date);
        sortDueDate.setChecked(sortType == 1);
        final RadioButton sortTitle = view.findViewById(R.id.sort_title);
        sortTitle.setChecked(sortType == 2);
        final RadioButton sortPricePlanned = view.findViewById(R.id.sort_price_planned);
        sortPricePlanned.setChecked(sortType == 3);
        final RadioButton sortPriceActual = view.findViewById(R.id.sort_price_actual);
        sortPriceActual.setChecked(sortType == 4);

        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts at 0, so the created-date button needs no branch and saving with no
                // button checked also gives 0. For example, with title checked the chain stops at
                // the second test and yields 2.
                int sortTypeUpdated = 0;
                if (sortDueDate.isChecked()) {
                    sortTypeUpdated = 1;
                } else if (sortTitle.isChecked()) {
                    sortTypeUpdated = 2;
                } else if (sortPricePlanned.isChecked()) {
                    sortTypeUpdated = 3;
                } else if (sortPriceActual.isChecked()) {
                    sortTypeUpdated = 4;
                }
                // An unchanged order only closes the screen, and the parent is not asked to
                // refresh.
                if (sortTypeUpdated != sortType) {
                    User.getInstance().setExpenseSortType(sortTypeUpdated);
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow) getParentFragment()).onExpenseSortOrFiltersChanged();
                    }
                } else {
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow)getParentFragment()).hideFullScreen();
                    }
                }
            }
        });

        return view;
    }
}
