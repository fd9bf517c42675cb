/*
 * Builds a CardPresenterImpl around the fragment's view once it exists and keeps it in presenter
 * for subclasses.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.view.View;

import com.zenrivio.cards.CardPresenter;

public class CardFragment extends BaseFragment {

    protected CardPresenter presenter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        presenter = new CardPresenterImpl(view);
    }

}
