/*
 * Empty DialogFragment subclass that adds no members and changes no behaviour.
 */
package com.zenrivio.fragment;

import androidx.fragment.app.DialogFragment;

public class DialogFragmentEx extends DialogFragment {
}
