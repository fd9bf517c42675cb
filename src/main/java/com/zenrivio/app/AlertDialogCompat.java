package com.zenrivio.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's alert dialog, made by {@link Builder} (or {@link AlertDialogBuilder}): a title with an
 * optional subtitle, a message or a view, and up to three buttons.
 */
public class AlertDialogCompat extends AlertDialog {
    public static final int DEFAULT_TYPE = 0;

    /** Hears the dialog shown. */
    public interface OnShowListener {
        void onShow(AlertDialogCompat dialog);
    }

    private int mDialogId;

    protected AlertDialogCompat(Context context) {
        super(context);
    }

    public int getDialogId() {
        return mDialogId;
    }

    /** The builders' common part; each setter returns the builder it is called on. */
    @SuppressWarnings("unchecked")
    public abstract static class BaseBuilder<B extends BaseBuilder<B>> {
        private static final int[] WHICH = {DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};

        protected final Context mContext;
        private CharSequence mTitle;
        private CharSequence mSubtitle;
        private CharSequence mMessage;
        private int mIconId;
        private Drawable mIcon;
        private View mView;
        private boolean mCancelable = true;
        private Boolean mCanceledOnTouchOutside;
        private boolean mLinkify;
        private final CharSequence[] mButtonText = new CharSequence[3];
        private final DialogInterface.OnClickListener[] mButtonListener = new DialogInterface.OnClickListener[3];
        private int mDefaultButton = -1;
        private int mDialogId;
        private DialogInterface.OnCancelListener mOnCancelListener;
        private DialogInterface.OnKeyListener mOnKeyListener;
        private OnShowListener mOnShowListener;

        protected BaseBuilder(Context context) {
            mContext = context;
        }

        public B setTitle(CharSequence title) { mTitle = title; return (B) this; }
        public B setTitle(int titleId) { return setTitle(mContext.getText(titleId)); }
        /** The subtitle goes under the title (above the message when asked). */
        public B setSubtitle(CharSequence subtitle, boolean aboveMessage) { mSubtitle = subtitle; return (B) this; }
        public B setSubtitle(int subtitleId, boolean aboveMessage) { return setSubtitle(mContext.getText(subtitleId), aboveMessage); }
        public B setMessage(CharSequence message) { mMessage = message; return (B) this; }
        public B setMessage(int messageId) { return setMessage(mContext.getText(messageId)); }
        public B setMessageResource(int messageId) { return setMessage(messageId); }
        /** With linkify, the web addresses in the message open when tapped. */
        public B setMessage(CharSequence message, boolean linkify) {
            if (linkify && message != null) {
                android.text.SpannableString text = new android.text.SpannableString(message);
                android.text.util.Linkify.addLinks(text, android.text.util.Linkify.WEB_URLS);
                mLinkify = true;
                return setMessage(text);
            }
            return setMessage(message);
        }
        public B setIcon(int iconId) { mIconId = iconId; mIcon = null; return (B) this; }
        public B setIcon(Drawable icon) { mIcon = icon; mIconId = 0; return (B) this; }
        public B setView(View view) { mView = view; return (B) this; }
        public B setCancelable(boolean cancelable) { mCancelable = cancelable; return (B) this; }
        public B setCanceledOnTouchOutside(boolean cancel) { mCanceledOnTouchOutside = cancel; return (B) this; }

        private B setButton(int slot, CharSequence text, DialogInterface.OnClickListener listener) {
            mButtonText[slot] = text;
            mButtonListener[slot] = listener;
            return (B) this;
        }

        /** style: 0 the main (emphasized) button, 1 a plain one. */
        public B setPositiveButton(CharSequence text, int style, DialogInterface.OnClickListener listener) { return setButton(0, text, listener); }
        public B setPositiveButton(int textId, int style, DialogInterface.OnClickListener listener) { return setPositiveButton(mContext.getText(textId), style, listener); }
        public B setNegativeButton(CharSequence text, int style, DialogInterface.OnClickListener listener) { return setButton(1, text, listener); }
        public B setNegativeButton(int textId, int style, DialogInterface.OnClickListener listener) { return setNegativeButton(mContext.getText(textId), style, listener); }
        public B setNeutralButton(CharSequence text, int style, DialogInterface.OnClickListener listener) { return setButton(2, text, listener); }
        public B setNeutralButton(int textId, int style, DialogInterface.OnClickListener listener) { return setNeutralButton(mContext.getText(textId), style, listener); }

        /** The dialog's only (or first) button. */
        public B setButton(CharSequence text, int style, DialogInterface.OnClickListener listener) { return setButton(0, text, listener); }
        public B setButtonResource(int textId, int style, DialogInterface.OnClickListener listener) { return setButton(mContext.getText(textId), style, listener); }
        public B setButton(int textId, int style, DialogInterface.OnClickListener listener) { return setButton(mContext.getText(textId), style, listener); }

        /** One more button, in the first free place. */
        public B addButton(CharSequence text, int style, DialogInterface.OnClickListener listener) {
            for (int i = 0; i < mButtonText.length; i++) {
                if (mButtonText[i] == null) {
                    return setButton(i, text, listener);
                }
            }
            return (B) this;
        }
        public B addButton(int textId, int style, DialogInterface.OnClickListener listener) { return addButton(mContext.getText(textId), style, listener); }

        /** The button (0 positive, 1 negative, 2 neutral) that has the focus when shown. */
        public B setDefaultButton(int index) { mDefaultButton = index; return (B) this; }
        public B setDialogId(int id) { mDialogId = id; return (B) this; }
        // The looks that these choose (style, theme, type, mode, button row) are the platform
        // dialog's own here: every dialog of the app is drawn alike.
        public B setStyle(int style) { return (B) this; }
        public B setTheme(int theme) { return (B) this; }
        public B setType(int type) { return (B) this; }
        public B setDialogType(int type) { return (B) this; }
        public B setMode(int mode) { return (B) this; }
        public B setButtonOrientation(int orientation) { return (B) this; }
        public B setButtonLayout(int layout) { return (B) this; }
        public B setOnCancelListener(DialogInterface.OnCancelListener listener) { mOnCancelListener = listener; return (B) this; }
        public B setOnKeyListener(DialogInterface.OnKeyListener listener) { mOnKeyListener = listener; return (B) this; }
        public B setOnShowListener(OnShowListener listener) { mOnShowListener = listener; return (B) this; }

        public AlertDialogCompat create() {
            final AlertDialogCompat dialog = new AlertDialogCompat(mContext);
            dialog.mDialogId = mDialogId;
            if (mTitle != null) {
                dialog.setTitle(mSubtitle != null ? mTitle + "\n" + mSubtitle : mTitle);
            } else if (mSubtitle != null) {
                dialog.setTitle(mSubtitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mIcon != null) {
                dialog.setIcon(mIcon);
            } else if (mIconId != 0) {
                dialog.setIcon(mIconId);
            }
            if (mView != null) {
                dialog.setView(mView);
            }
            for (int i = 0; i < mButtonText.length; i++) {
                if (mButtonText[i] != null) {
                    dialog.setButton(WHICH[i], mButtonText[i], mButtonListener[i]);
                }
            }
            dialog.setCancelable(mCancelable);
            if (mCanceledOnTouchOutside != null) {
                dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
            }
            dialog.setOnCancelListener(mOnCancelListener);
            dialog.setOnKeyListener(mOnKeyListener);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    if (mLinkify) {
                        android.widget.TextView message = dialog.findViewById(android.R.id.message);
                        if (message != null) {
                            message.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
                        }
                    }
                    if (mDefaultButton >= 0 && mDefaultButton < WHICH.length) {
                        Button button = dialog.getButton(WHICH[mDefaultButton]);
                        if (button != null) {
                            button.requestFocus();
                        }
                    }
                    if (mOnShowListener != null) {
                        mOnShowListener.onShow(dialog);
                    }
                }
            });
            return dialog;
        }

        public AlertDialogCompat build() {
            return create();
        }

        public AlertDialogCompat show() {
            AlertDialogCompat dialog = create();
            dialog.show();
            return dialog;
        }

        public B setTitleResource(int titleId) { return setTitle(titleId); }

        public B setTitleText(CharSequence title) { return setTitle(title); }

        /** Like the style setters above, kept for the callers: a button here always closes the dialog. */
        public B setAutoDismiss(boolean autoDismiss) { return (B) this; }
    }

    public static class Builder extends BaseBuilder<Builder> {
        public Builder(Context context) {
            super(context);
        }
    }

    public static class AlertDialogBuilder extends BaseBuilder<AlertDialogBuilder> {
        public AlertDialogBuilder(Context context) {
            super(context);
        }
    }

    /** The dialog's first button (the builder's positive one), null before it shows. */
    public Button getPositiveButton() {
        return getButton(BUTTON_POSITIVE);
    }
}
