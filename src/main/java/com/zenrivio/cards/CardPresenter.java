package com.zenrivio.cards;

import android.content.Context;
import android.view.View;

/**
 * Presents a card fragment's content in the view that the fragment created.
 */
public class CardPresenter {
    protected final Context mContext;
    protected final View mView;

    public CardPresenter(Context context, View view) {
        mContext = context;
        mView = view;
    }
}
