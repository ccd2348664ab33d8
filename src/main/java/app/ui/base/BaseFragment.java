/*
 * Fragment base that inflates a layout against a container without attaching it, leaving that to
 * the caller.
 */
package app.ui.base;

import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseFragment extends Fragment {

    protected View inflateLayout(int layout, LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(layout, container, false);
    }
}
