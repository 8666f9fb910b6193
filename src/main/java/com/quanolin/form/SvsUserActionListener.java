package com.quanolin.form;

import android.view.View;

/**
 * Forwards each FormView action string unchanged to SvsFragment.handleUserAction.
 */
class SvsUserActionListener implements FormHooks {
    final SvsFragment svsFragment;

    SvsUserActionListener(SvsFragment fragment) {
        svsFragment = fragment;
    }

    @Override
    public void onUserAction(View v, String action) {
        svsFragment.handleUserAction(action);
    }
}
