/*
 * Fragment subclass adding a single public retry flag for callers to set.
 */
package com.telvero.library.controlBase;

import androidx.fragment.app.Fragment;

public class RetryFragment extends Fragment {
    public boolean retry;
}
