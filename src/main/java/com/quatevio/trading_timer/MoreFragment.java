/*
 * Page for the third tab; it adds nothing to Fragment, so it shows no view.
 */
package com.quatevio.trading_timer;

import android.support.v4.app.Fragment;

public class MoreFragment extends Fragment {
}
