/*
 * Callback that lets the day editor pass a changed period list to its fragments.
 */
package listener;

import java.util.List;

/**
 * A fragment of the day editor that is told when the day's periods changed.
 */
public interface PeriodFragmentListener {
    void onPeriodsChanged(List periods);
}
