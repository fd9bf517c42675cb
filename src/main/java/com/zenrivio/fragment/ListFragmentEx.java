/*
 * Empty ListFragment subclass that adds no members and changes no behaviour.
 */
package com.zenrivio.fragment;

import androidx.fragment.app.ListFragment;

public class ListFragmentEx extends ListFragment {
}
