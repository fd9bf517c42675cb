package com.zenrivio.fragment.toolkit;

import android.view.View;

import com.zenrivio.cards.CardPresenter;

/**
 * The presenter of a card fragment's own view.
 */
class CardPresenterImpl extends CardPresenter {
    CardPresenterImpl(View view) {
        super(view.getContext(), view);
    }
}
