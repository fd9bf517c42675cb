/*
 * Reports the end of asynchronous work as completion, cancellation or an error message.
 */
package com.cybemex.engage;

interface EngageCallback {
    void onComplete2();

    void onCancel();

    void onError(String error);
}
