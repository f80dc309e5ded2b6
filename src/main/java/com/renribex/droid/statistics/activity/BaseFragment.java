/*
 * Hands fragments their host activity cast to BaseActivity, for shared use.
 */
package com.renribex.droid.statistics.activity;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
