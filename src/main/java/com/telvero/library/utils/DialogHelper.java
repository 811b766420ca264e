/*
 * Shows and dismisses dialog fragments with state-loss-tolerant commits, so calls made after the
 * host has saved its state do not throw. Each overload checks its host first, either a
 * not-finishing activity or an added fragment, and does nothing when that check fails.
 */
package com.telvero.library.utils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DialogHelper {
	public static void showAllowStateLoss(final FragmentActivity activity, final String tag,
                                          final DialogFragment dialogFragment) {
        if (activity == null || activity.isFinishing()) return;

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adding with only a tag attaches the dialog without a container view.
        ft.add(dialogFragment, tag);
        // The commit can be lost if the activity's state is restored later.
        ft.commitAllowingStateLoss();
    }
	
	public static void showAllowStateLoss(final Fragment fragment, final String tag,
            final DialogFragment dialogFragment) {
        if (fragment == null || !fragment.isAdded()) return;

        // Using the child manager ties the dialog's lifetime to the host fragment.
        FragmentManager fm = fragment.getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialogFragment, tag);
        if (fragment.getActivity() != null) {
        	// Any exception from the commit is swallowed, so the dialog may simply not appear.
        	try {
        		ft.commitAllowingStateLoss();
        	} catch (Exception e) {
				//nop
			}
        }
    }

    public static void dismissAllowStateLoss(FragmentActivity activity,
                                             DialogFragment dialogFragment) {
        if (activity == null || activity.isFinishing()) return;
        // Only the host is checked, so dialogFragment must not be null.
        dialogFragment.dismissAllowingStateLoss();
    }
    
    public static void dismissAllowStateLoss(Fragment fragment,
            DialogFragment dialogFragment) {
		if (fragment == null || !fragment.isAdded()) return;
		dialogFragment.dismissAllowingStateLoss();
    }
}
