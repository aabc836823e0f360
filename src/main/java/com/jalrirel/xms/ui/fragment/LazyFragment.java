package com.jalrirel.xms.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the pager fragments that load their data only once they are shown. Subclasses set their
 * own isPrepared flag once the views exist and return early from lazyLoad until both flags are true.
 */
public abstract class LazyFragment extends Fragment {

    /**
     * Whether the pager shows this fragment, as last reported by setUserVisibleHint.
     */
    protected boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            lazyLoad();
        }
    }

    /**
     * Called each time the fragment becomes visible; subclasses also call it from their own
     * view setup.
     */
    protected abstract void lazyLoad();
}
