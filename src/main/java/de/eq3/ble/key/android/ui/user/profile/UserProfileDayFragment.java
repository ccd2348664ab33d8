/*
 * Fragment that lists the periods of one day and shows a floating add button, without keeping any
 * period data itself. Add, remove and edit actions are forwarded to the hosting
 * UserProfileDayActivity. The activity sends the new list back through onPeriodsChanged, which
 * refills the adapter. onCreateView must run before onPeriodsChanged is called, because that
 * method uses adapter and addButton.
 */
package de.eq3.ble.key.android.ui.user.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.LinkedList;
import java.util.List;

import app.ui.base.BaseFragment;
import res.R;
import listener.PeriodFragmentListener;

public class UserProfileDayFragment extends BaseFragment implements PeriodFragmentListener {

    FloatingActionButton addButton;

    private PeriodListAdapter adapter;

    RecyclerView recyclerView;

    /**
     * The cast returns null once the fragment is detached, which is why every caller checks for
     * null.
     */
    private UserProfileDayActivity getDayActivity() {
        return (UserProfileDayActivity) getActivity();
    }

    // listener callbacks

    private void onAddButtonClick(View v) {
        addDay();
    }

    @Override
    public void onPeriodsChanged(List periods) {
        // The periods are copied into a new list, so appending the extra entry does not modify the
        // caller's list.
        final List<Object> items = new LinkedList<Object>(periods);
        // An empty string is appended after the periods, so the adapter always has one more row
        // than there are periods; two periods give three rows.
        items.add("");
        adapter.setItems(items);

        // no further periods can be added once three exist
        addButton.setVisibility(periods.size() >= 3 ? View.INVISIBLE : View.VISIBLE);
    }

    public void addDay() {
        UserProfileDayActivity dayActivity = getDayActivity();
        if (dayActivity != null) {
            dayActivity.addPeriod();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateLayout(R.layout.fragment_user_profile_day, inflater, container);

        recyclerView = (RecyclerView) v.findViewById(R.id.period_list);

        addButton = (FloatingActionButton) v.findViewById(R.id.add_period_button);

        addButton.setOnClickListener(v1 -> onAddButtonClick(v1));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with null items and is filled by the first onPeriodsChanged call.
        adapter = new PeriodListAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);

        adapter.setListener(new PeriodListAdapter.PeriodListener() {

            @Override
            public void onRemove(int position, Period period) {
                UserProfileDayActivity dayActivity = getDayActivity();
                if (dayActivity != null) {
                    // The position and period come from the adapter row. The request is dropped
                    // without notice if the fragment is no longer attached.
                    dayActivity.removePeriod(position, period);
                }
            }

            @Override
            public void onEdit(int position, Period period) {
                UserProfileDayActivity dayActivity = getDayActivity();
                if (dayActivity != null) {
                    dayActivity.focusPeriod(position, period);
                }
            }
        });

        return v;
    }
}
