package com.zenrivio.partner.web.ui;

import com.zenrivio.partner.web.models.TransactionResult;

/**
 * A screen that runs a server transaction through a WebCommPresenter: it does the work, hears the
 * result and shows the progress meanwhile.
 */
public interface WebCommListener {
    TransactionResult process(Object payload) throws Exception;

    void onSuccess(Object payload, TransactionResult result);

    void onFailure(Object payload, TransactionResult result);

    void showProgress();

    void hideProgress();
}
