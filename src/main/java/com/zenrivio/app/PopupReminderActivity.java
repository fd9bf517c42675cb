/*
 * Hosts a reminder popup in an otherwise empty activity that can appear over the lock screen.
 * Subclasses build the popup in createPopup, using the Builder handed to them in onPostCreate. The
 * activity shows it once its window is attached, anchored to the vertical centre of the screen
 * edge on the layout's end side. Closing the popup, touching outside it, or 30 seconds passing
 * after the first window focus all finish the activity. Detaching the window dismisses the popup.
 * Builder collects texts, buttons, a link and a checkbox, inflates the layout, and routes each
 * click to the matching callback.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.framework.resources.R;
import com.zenrivio.config.ProductConfig;
import com.ixsarix.utils.CommonPhoneUtils;

/**
 * Subclasses supply the popup through createPopup. This class owns showing it, dismissing it and
 * the activity's lifetime.
 */
public abstract class PopupReminderActivity extends Activity {

    /**
     * An empty view used only as the anchor for showAtLocation.
     */
    private View rootView;
    private PopupWindow popupWindow;
    /**
     * Stays null until the first window focus, so the timeout is posted only once.
     */
    private Handler timeoutHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("PopupReminderActivity", "onCreate");
        Window window = getWindow();
        // Lets this activity show above the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        rootView = new View(this);
        setContentView(rootView);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Builder builder = new Builder(PopupReminderActivity.this);
        // A null popup means nothing is shown. The activity then ends only through a touch or the
        // timeout.
        popupWindow = createPopup(savedInstanceState, builder);
        if (popupWindow != null) {
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The guard avoids calling finish again when the dismiss happens because the
                    // activity is already finishing, as in onDetachedFromWindow.
                    if (!isFinishing()) {
                        PopupReminderActivity.this.finish();
                    }
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the popup does not consume reach the activity, so tapping outside closes
        // everything.
        finish();
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A popup needs an attached window to show in. onPostCreate runs before attachment, so
        // popupWindow is already set here.
        showPopup();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Later focus changes do not restart the timer. The activity closes 30 * 1000 ms, or 30
        // seconds, after the first time it gains focus.
        if (hasFocus && timeoutHandler == null) {
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("PopupReminderActivity", "time out");
                    finish();
                }
            }, 30 * 1000);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (popupWindow != null) {
            // Dismissing here keeps the popup from outliving its window. The dismiss listener
            // skips finish when the activity is already finishing.
            popupWindow.dismiss();
        }
    }

    private void showPopup() {
        if (popupWindow != null) {
            // In right-to-left layouts the popup sits at the left edge, otherwise at the right
            // edge, vertically centred, with no offset.
            popupWindow.update();
            if (CommonPhoneUtils.isLayoutRtl(PopupReminderActivity.this)) {
                popupWindow.showAtLocation(rootView, Gravity.CENTER_VERTICAL | Gravity.LEFT, 0, 0);
            } else {
                popupWindow.showAtLocation(rootView, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeoutHandler != null) {
            // Drops the pending timeout, so finish is not called on a destroyed activity.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns the popup to show, usually built with builder.create, or null to show nothing.
     */
    protected abstract PopupWindow createPopup(Bundle savedInstanceState, Builder builder);

    /**
     * Collects the popup's options and then builds it. It also acts as the click and checkbox
     * listener for every control it builds.
     */
    public static final class Builder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        public enum ButtonType {
            BUTTON_TYPE_POSITIVE,
            BUTTON_TYPE_NEGATIVE,
            BUTTON_TYPE_LINKE,
            BUTTON_TYPE_CHECKBOX
        }

        public interface ButtonCallback {
            void onButtonClick(ButtonType buttonType);
        }

        public interface CheckboxCallback {
            void onCheckboxChanged(ButtonType buttonType, boolean isChecked);
        }

        /**
         * Text and callback for one button. A null callback makes a click do nothing.
         */
        private static class ButtonInfo {
            private CharSequence text;
            private ButtonCallback callback;
        }

        private static class CheckboxInfo {
            private CharSequence label;
            private CheckboxCallback callback;
            private boolean checked;
        }

        private Context context;
        private View contentView;
        private PopupWindow popupWindow;
        private Button yesButton = null;
        private Button noButton = null;
        private TextView contentTextView = null;
        private TextView summaryTextView = null;
        private TextView noReminderView = null;
        private View crossView = null;
        private View checkboxContainer;
        /**
         * These holders are created up front and never replaced, so their fields are read directly
         * in buildPopup and onClick.
         */
        private ButtonInfo positiveButtonInfo = new ButtonInfo();
        private ButtonInfo negativeButtonInfo = new ButtonInfo();
        private ButtonInfo linkButtonInfo = new ButtonInfo();
        private CheckboxInfo checkboxInfo = new CheckboxInfo();
        private CharSequence summaryText;
        private CharSequence contentText;
        private int summaryTextAppearance = 0;
        private int contentTextAppearance = 0;


        /**
         * Private, so only PopupReminderActivity creates builders, in onPostCreate.
         */
        private Builder(Context context) {
            this.context = context;
        }

        /**
         * A later call for the same type overwrites the earlier one. BUTTON_TYPE_CHECKBOX falls
         * into default and is ignored.
         */
        public Builder setButton(ButtonType type, CharSequence name, ButtonCallback callback) {
            switch (type) {
                case BUTTON_TYPE_POSITIVE:
                    positiveButtonInfo.text = name;
                    positiveButtonInfo.callback = callback;
                    break;
                case BUTTON_TYPE_NEGATIVE:
                    negativeButtonInfo.text = name;
                    negativeButtonInfo.callback = callback;
                    break;
                case BUTTON_TYPE_LINKE:
                    linkButtonInfo.text = name;
                    linkButtonInfo.callback = callback;
                    break;
                default:
                    break;
                }
            return this;
        }

        public Builder setSummary(CharSequence text) {
            summaryText = text;
            return this;
        }

        public Builder setContent(CharSequence text) {
            contentText = text;
            return this;
        }

        public Builder setContentTextAppearance(int resId) {
            contentTextAppearance = resId;
            return this;
        }

        /**
         * Creates a {@link android.widget.PopupWindow} with the arguments supplied to this
         * builder.
         * <p/>
         * Calling this method does not display the popup.
         *
         * @return Return the PopupWindow created with the options set in this builder
         */
        public PopupWindow create(Bundle savedInstanceState) {
            // Each call inflates a fresh layout and a new PopupWindow, replacing the one stored
            // from any earlier call.
            buildPopup(savedInstanceState);
            return popupWindow;
        }

        private void buildPopup(Bundle savedInstanceState) {
            final LayoutInflater inflater = (LayoutInflater) this.context
                                               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The throwaway FrameLayout only supplies layout params for the inflated root, which
            // is not attached to it.
            contentView = inflater.inflate(R.layout.reminder_popup, new FrameLayout(this.context), false);
            // The popup is sized to its content.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView pro_title = contentView.findViewById(R.id.product_name);
            pro_title.setText(ProductConfig.getString(this.context, "product_name"));
            crossView = contentView.findViewById(R.id.cross);
            crossView.setOnClickListener(this);
            contentTextView = contentView.findViewById(R.id.content);
            contentTextView.setText(contentText);
            contentTextView.setClickable(false);
            contentTextView.setTextAppearance(this.context, contentTextAppearance);
            summaryTextView = contentView.findViewById(R.id.summary);
            summaryTextView.setText(summaryText);
            summaryTextView.setClickable(false);
            summaryTextView.setTextAppearance(this.context, summaryTextAppearance);
            yesButton = contentView.findViewById(R.id.yes);
            noButton = contentView.findViewById(R.id.no);
            yesButton.setText(positiveButtonInfo.text);
            noButton.setText(negativeButtonInfo.text);
            yesButton.setOnClickListener(this);
            noButton.setOnClickListener(this);
            checkboxContainer = contentView.findViewById(R.id.checkbox_container);
            // The container is shown when a label or a callback is set. The label shows only when
            // non-empty, and the checkbox only when there is a callback to report changes to.
            if (checkboxInfo != null && (!TextUtils.isEmpty(checkboxInfo.label) || checkboxInfo.callback != null)) {
                checkboxContainer.setVisibility(View.VISIBLE);
                TextView label = checkboxContainer.findViewById(R.id.switch_label);
                if (!TextUtils.isEmpty(checkboxInfo.label)) {
                    label.setVisibility(View.VISIBLE);
                    label.setText(checkboxInfo.label);
                } else {
                    label.setVisibility(View.GONE);
                }
                CheckBox checkBox = checkboxContainer.findViewById(android.R.id.checkbox);
                if (checkboxInfo.callback != null) {
                    checkBox.setVisibility(View.VISIBLE);
                    // The initial state is set before the listener is attached, so it does not
                    // fire onCheckedChanged.
                    checkBox.setChecked(checkboxInfo.checked);
                    checkboxContainer.setOnClickListener(this);
                    checkBox.setOnCheckedChangeListener(this);
                } else {
                    checkBox.setVisibility(View.GONE);
                }
            } else {
                checkboxContainer.setVisibility(View.GONE);
            }
            noReminderView = contentView.findViewById(R.id.no_reminder);
            // Without this movement method the span in this text would not receive clicks.
            noReminderView.setMovementMethod(LinkMovementMethod.getInstance());
            if (linkButtonInfo != null && linkButtonInfo.text != null) {
                SpannableString ss = new SpannableString(linkButtonInfo.text);
                // The span covers the whole link text, so a tap anywhere on it counts as a link
                // click.
                ss.setSpan(new MyURLSpan(linkButtonInfo.text.toString()), 0, linkButtonInfo.text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                noReminderView.setText(ss);
            }
            // RoundRectShape takes x and y radii for the top-left, top-right, bottom-right and
            // bottom-left corners, in that order. With radius r, left-to-right gives
            // {0,0,0,0,0,0,r,r}, rounding only the bottom-left corner, the one away from the
            // right-edge anchor. Right-to-left rounds only the bottom-right corner instead.
            float rectRadius = context.getResources().getDimension(R.dimen.reminder_titlebar_content_radius);
            float[] outerRadii;
            boolean isRtl = CommonPhoneUtils.isLayoutRtl(context);
            if (isRtl) {
                outerRadii = new float[]{0F , 0F, 0F, 0F, rectRadius, rectRadius, 0F, 0F};
            } else {
                outerRadii = new float[]{0F , 0F, 0F, 0F, 0F, 0F, rectRadius, rectRadius};
            }
            RoundRectShape rectShape = new RoundRectShape(outerRadii, null, null);

            ShapeDrawable shapeDrawable = new ShapeDrawable(rectShape);
            shapeDrawable.getPaint().setColor(context.getResources().getColor(R.color.bg_reminder_popup));
            // setBackground exists only from API 16, so older releases use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                contentView.findViewById(R.id.reminder_content).setBackgroundDrawable(shapeDrawable);
            } else {
                contentView.findViewById(R.id.reminder_content).setBackground(shapeDrawable);
            }
            popupWindow.setAnimationStyle(R.style.AnimationPopFromEnd);
        }

        @Override
        public void onClick(View view) {
            // Clicks are dispatched by view id. The cross dismisses the popup, which in turn
            // finishes the activity through its dismiss listener.
            if (view.getId() == R.id.cross) {
                popupWindow.dismiss();
            } else if (view.getId() == R.id.yes) {
                // The yes and no buttons do not dismiss the popup themselves. The callback decides
                // what happens next.
                if (positiveButtonInfo != null && positiveButtonInfo.callback != null) {
                    positiveButtonInfo.callback.onButtonClick(ButtonType.BUTTON_TYPE_POSITIVE);
                }
            } else if (view.getId() == R.id.no) {
                if (negativeButtonInfo != null && negativeButtonInfo.callback != null) {
                    negativeButtonInfo.callback.onButtonClick(ButtonType.BUTTON_TYPE_NEGATIVE);
                }
            } else if (view.getId() == R.id.no_reminder) {
                if (linkButtonInfo != null && linkButtonInfo.callback != null) {
                    linkButtonInfo.callback.onButtonClick(ButtonType.BUTTON_TYPE_LINKE);
                }
            } else if (view.getId() == R.id.checkbox_container) {
                if (checkboxInfo != null && checkboxInfo.callback != null) {
                    CheckBox checkBox = checkboxContainer.findViewById(android.R.id.checkbox);
                    // Toggling the checkbox fires onCheckedChanged, which reports the new state to
                    // the callback.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (checkboxInfo != null && checkboxInfo.callback != null) {
                checkboxInfo.callback.onCheckboxChanged(ButtonType.BUTTON_TYPE_CHECKBOX, isChecked);
            }
        }

        /**
         * A link span that recolours the link and sends its clicks back to the builder.
         */
        private class MyURLSpan extends URLSpan {
            MyURLSpan(String url) {
                super(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // super applies the default link styling first, and this then overrides only the
                // colour.
                ds.setColor(context.getResources().getColor(R.color.link_text_dark));
            }
            @Override
            public void onClick(View widget) {
                // The widget is the no_reminder text view, so onClick's id check sends this to the
                // link callback.
                Builder.this.onClick(widget);
            }
        }

    }

}
