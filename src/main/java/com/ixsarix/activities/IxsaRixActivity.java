package com.ixsarix.activities;

import com.zenrivio.app.BaseActivity;

/**
 * Base of the legacy program's screens.
 */
public class IxsaRixActivity extends BaseActivity {
}
