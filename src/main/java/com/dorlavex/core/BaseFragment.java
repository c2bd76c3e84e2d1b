/*
 * On each resume, reports the fragment's simple class name to the application as the screen name.
 */
package com.dorlavex.core;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();

        MyApplication application = (MyApplication) getActivity().getApplication();
        application.setScreenName(this.getClass().getSimpleName());
    }
}
