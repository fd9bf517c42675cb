package com.ixsarix.activities;

import com.zenrivio.app.BaseActivity;

/**
 * The base of the anti-theft screens: the app's base activity.
 */
public class IxsaRixActivity extends BaseActivity {
}
