/*
 * Fills the base fragment's inputs by reading the bin, country code, language and account from its
 * arguments. Without arguments, the first three stay null and the account becomes an empty string.
 */
package com.welreria.library.control;

import android.os.Bundle;

public class UserRegisterPasswordFragment extends UserRegisterPasswordBaseFragment {

    @Override
    public void getBundleArguments() {

        Bundle args = getArguments();

        if (args != null) {
            mBin = args.getString(PARAM_BIN);
            mCcode = args.getString(PARAM_CCODE);
            mLang = args.getString(PARAM_LANG);
            mAccount = args.getString(PARAM_ACCOUNT);
        } else {
            mBin = null;
            mCcode = null;
            mLang = null;
            mAccount = "";
        }
    }
}
