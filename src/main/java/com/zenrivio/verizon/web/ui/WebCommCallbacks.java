package com.zenrivio.verizon.web.ui;

import com.zenrivio.verizon.models.AbstractBaseResponse;

/**
 * What a screen gives WebCommPresenter: its request (run off the main thread), its progress
 * dialog, and what to do with the answer.
 */
public interface WebCommCallbacks {
    void showProgressDialog();

    void hideProgressDialog();

    AbstractBaseResponse processRequest(Object payload) throws Exception;

    void onRequestSuccess(Object payload, AbstractBaseResponse result);

    void onRequestFailure(Object payload, AbstractBaseResponse result);
}
