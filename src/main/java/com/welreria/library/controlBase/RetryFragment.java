/*
 * Adds a single public retry flag to BaseFragment for callers to set or read.
 */
package com.welreria.library.controlBase;

import com.welreria.library.control.BaseFragment;

public class RetryFragment extends BaseFragment {

    public boolean retry;

}
