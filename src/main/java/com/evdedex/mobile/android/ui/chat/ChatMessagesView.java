/*
 * Shows a chat conversation as a vertically scrolling list of styled bubbles, with an end-session
 * bar at the top and a sizing spacer at the bottom. initializeView must run first: it builds the
 * inner KeyboardAwareLinearLayout, loads branding styles once, then adds the bar, a welcome bubble
 * and the history through addChatBubbleView, which later entries from addChatEntry also use. Each
 * bubble takes a visitor, agent or system style by sender, is measured to record its height, and
 * is followed by resizeSpacer and a deferred scroll to the end. Links in messages become separate
 * bordered tap targets routed to email, phone, web or secure-form states through StateHandler and
 * ChatViewManager, and the end-session bar asks for confirmation before calling the subclass's
 * endSession.
 */
package com.evdedex.mobile.android.ui.chat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.ChatBubbleConf;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.PxDpConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The main chat view.
 */
public abstract class ChatMessagesView extends ScrollView {

    /**
     * The string to determine bubble alignment .
     */
    public static final String LEFT_ALIGNMENT = "left";
    /**
     * Vertical container that holds, in order, the end-session bar, the welcome bubble, each chat
     * bubble and finally the spacer; it is created in initializeView, so every method that touches
     * it needs that call first.
     */
    private KeyboardAwareLinearLayout scroller;
    /**
     * Current bottom spacer; resizeSpacer replaces it with a new view rather than resizing it, so
     * it stays the last child.
     */
    private View spacerView;

    /**
     * Measured height, in dp, of the newest bubble frame; resizeSpacer subtracts it from
     * scrollerHeight.
     */
    private float lastBubbleHeight = 0;
    /**
     * Height in dp that the newest bubble plus the spacer should fill; it starts from the screen
     * height less 160 and is later recomputed from the keyboard-aware layout's height less 135.
     */
    float scrollerHeight = 0;
    PxDpConverter pxDp;
    Activity activity;
    /**
     * -1 here and the empty strings below mean not yet read; SessionBarButton fills them from
     * branding on first use and reuses them afterwards.
     */
    private int endButtonTextSize = -1;

    private String endButtonTextColor = "", endButtonBGColor = "";
    /**
     * Guards readBrandingConf so the three bubble styles are read only once per view.
     */
    private boolean isBrandingConfSet = false;

    /**
     * Style for entries sent as ChatEntry.FROM_USER_MSG; senders named "System" get the system
     * style and every other sender the agent style, as chosen in getBubbleConf.
     */
    private ChatBubbleConf visitorBubble = new ChatBubbleConf();
    private ChatBubbleConf agentBubble = new ChatBubbleConf();
    private ChatBubbleConf systemBubble = new ChatBubbleConf();
    /**
     * Bubbles added so far, welcome bubble included; it numbers the spoken announcements and is
     * reported in the hover summary.
     */
    private int count = 0; // Used for accessibility



    /**
     * Screen metrics read once in the constructor; bubble widths and the starting scroller height
     * are derived from them.
     */
    @SuppressWarnings("deprecation")
    private DisplayMetrics dm;

    /**
     * Constructor.
     *
     * @param activity The current activity .
     * @param context  .
     */
    @SuppressWarnings("deprecation")
    public ChatMessagesView(Activity activity, Context context) {
        super(context);
        pxDp = new PxDpConverter(activity);
        dm = pxDp.getDisplayMetrics();
        // Example: if pxToDp turns the screen height into 640, the starting scrollerHeight is 480
        // until the keyboard listener reports a real height.
        scrollerHeight = pxDp.pxToDp(dm.heightPixels) - 160; // the minherit between ChatMessagesView top and bottom (160 dp)
        // Kept invisible until initializeView posts the switch to VISIBLE, so the list is not
        // shown while it is being filled.
        setVisibility(INVISIBLE);
        this.activity = activity;

    }

    /**
     * Called when the user taps the chat messages area.
     */
    public abstract void hideChat();

    /**
     * Called when the user confirms ending the session.
     */
    abstract public void endSession();

    /**
     * Creates and initializes the first time to view.
     *
     * @param previousChatEntries The first time chat history.
     */
    public void initializeView(List<ChatEntry> previousChatEntries) {

        // Must exist before anything else here: the end bar, every bubble and the spacer are added
        // to it, and its height reports drive keyboardChangeHeightListener.
        scroller = new KeyboardAwareLinearLayout(this.getContext());
        scroller.listener = keyboardChangeHeightListener;

        scroller.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        scroller.setOrientation(LinearLayout.VERTICAL);
        this.addView(scroller);

        // Branding is read before the first bubble because addChatBubbleView styles each bubble
        // from the confs this call fills.
        if(!isBrandingConfSet) readBrandingConf();

        String welcomeBubbleText;
        String welcomeMessage;
        welcomeMessage = VisitService.getAppSettings().getWelcomeText();
        // Falls back to the localized default text when the app settings give no welcome text.
        welcomeBubbleText = welcomeMessage != null ? welcomeMessage : LocalizedStringsHandler.getStringMsg("ChatView.DefaultWelcomeMessageStr");
        // The end-session bar is added first so it sits above every bubble.
        scroller.addView(makeHiddenControlButtons());
        // add the welcome view
        ChatEntry welcomeMsg = new ChatEntry(welcomeBubbleText, "System", ChatEntry.ENTRY_TYPE.CHAT);
        // Sent as "System", so it takes the system bubble style; it is also counted as message 1.
        addChatBubbleView(welcomeMsg);

        // The welcome text serves as the view's description until the second bubble is added, when
        // addChatBubbleView clears it.
        setContentDescription(welcomeBubbleText); // Accessibility

        // add all previous conversation
        ChatEntry[] arr = previousChatEntries.toArray(new ChatEntry[0]);
        // History is replayed in list order, each entry numbered and announced like a live one; an
        // empty list adds nothing after the welcome bubble.
        for (int i=0; i<arr.length; i++) {
            addChatBubbleView(arr[i]);
        }
        scroller.setClickable(true);
        // Taps that no child consumes, such as on plain text or empty space, are handed to the
        // subclass's hideChat; link and form boxes have their own listeners.
        scroller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChat();
            }
        });

        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);

        // show the view once the layout pass has been posted
        post(new Runnable(){
            @Override
            public void run() {
                // Deferred to a later UI-thread message, so the view appears only after all the
                // content above has been added.
                setVisibility(VISIBLE);
            }});
     }

    /**
     * Wraps the end-session bar in a full-width row with 2.5 dp padding on every side.
     */
    private View makeHiddenControlButtons() {
        // add the view
        LinearLayout buttonsAboutAndSecurity = new LinearLayout(getContext());
        // add buttons to buttonsAboutAndSecurity
        buttonsAboutAndSecurity.addView(SessionBarButton());
        FrameLayout.LayoutParams buttonsAboutAndSecurityParams = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsAboutAndSecurity.setLayoutParams(buttonsAboutAndSecurityParams);
        pxDp.setPaddingDp(buttonsAboutAndSecurity, 2.5f, 2.5f, 2.5f, 2.5f);
        return buttonsAboutAndSecurity;
    }

    /**
     * Builds the centered, weighted end-session button styled from cached branding values; a tap
     * opens the confirmation dialog rather than ending the session at once.
     */
    private View SessionBarButton() {

        LinearLayout containerLayout = new LinearLayout(getContext());

        // Each branding value is fetched only while its field still holds its not-yet-read marker.
        if(endButtonBGColor.isEmpty())
            endButtonBGColor = BrandingHandler.getEngagementBrandingFieldStr("end_button.background.color");
        if(endButtonTextColor.isEmpty())
            endButtonTextColor = BrandingHandler.getEngagementBrandingFieldStr("end_button.font.color");
        if(endButtonTextSize == -1)
            endButtonTextSize = BrandingHandler.getEngagementBrandingFieldInt("end_button.font.size");


        Button iv = new Button(getContext());
        String sessionBarText = LocalizedStringsHandler.getStringMsg("ChatView.EndSessionButtonStr");

        iv.setText(sessionBarText);
        iv.setTextSize(TypedValue.COMPLEX_UNIT_SP, endButtonTextSize);
        iv.setTypeface(MainChatWindow.getFont(), Typeface.BOLD);
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for any other string.
        iv.setTextColor(Color.parseColor(endButtonTextColor));

        pxDp.setPaddingDp(iv, 10, 10, 10, 10);
        iv.setGravity(Gravity.CENTER);
        Drawable drawable = UIHelper.getGradientBackground(Color.parseColor(endButtonBGColor));
        iv.setBackgroundDrawable(drawable);
        iv.setClickable(true);

        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupInfoDialogEndChat();
            }
        });

        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        imgParams.gravity = Gravity.CENTER;
        imgParams.weight = 1;
        // 15 dp side margins keep the weighted, stretched button off the row edges.
        pxDp.setMarginsDp(imgParams, 15, 0, 15, 0);
        containerLayout.addView(iv, imgParams);
        pxDp.setPaddingDp(containerLayout, 5, 5, 5, 5);
        containerLayout.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        containerLayout.setLayoutParams(containerLayoutParams);
        // A fixed id lets the bar be found with findViewById.
        containerLayout.setId(1002);

        return containerLayout;
    }

    /**
     * the resize listener.
     */
    private KeyboardAwareLinearLayout.OnKeyboardChangedHeightListener keyboardChangeHeightListener = new KeyboardAwareLinearLayout.OnKeyboardChangedHeightListener() {


        @Override
        public void onKeyboardChangedHeight(int newHeight) {
            // Converts the layout's new pixel height to dp and subtracts 135; example: if pxToDp
            // gives 400, scrollerHeight becomes 265.
            float newScrollerHeight = pxDp.pxToDp(newHeight) - 135;
            // The spacer is rebuilt only when the value changes, so repeated reports of the same
            // height add no views.
            if (scrollerHeight != newScrollerHeight) {
                scrollerHeight = newScrollerHeight;
                resizeSpacer();
            }
        }
    };

    /**
     * Re-adjusting the spacer between the buttons bar and the last bubble.
     */
    public void resizeSpacer() {

        // create new spacerView
        View spacerView = new View(getContext());
        // Example: scrollerHeight 480 and a 60 dp last bubble give a 420 dp spacer, so after
        // scrolling to the end the newest bubble sits at the top of that 480 dp area with blank
        // space under it. The new spacer is appended before the old one is removed, so it always
        // ends up as the last child, below the bubble just added.
        spacerView.setMinimumHeight(pxDp.dpToPx(scrollerHeight - lastBubbleHeight));

        // add it to the scroller layout
        scroller.addView(spacerView);

        // remove old spacer view
        if (this.spacerView != null)
            scroller.removeView(this.spacerView);

        // mark the new spacer view
        this.spacerView = spacerView;
    }

    /**
     * Add chat message to the chat screen view.
     *
     * @param chatEntry The chat message .
     */
    final void addChatBubbleView(final ChatEntry chatEntry) {

        // Style chosen by sender through getBubbleConf; it controls colours, fonts, width factor
        // and alignment below.
        final ChatBubbleConf bubbleConf = getBubbleConf(chatEntry);

        // bubbleFrame
        final FrameLayout bubbleFrame = new FrameLayout(getContext());


        // The count rises before the text is built, so the welcome bubble is message 1 and the
        // first history entry message 2; reaching 2 drops the welcome text from the view's own
        // description.
        count++;
        if (count == 2) setContentDescription(null);

        String text = "Message number " + count + ": " + chatEntry.getContentDescription();
        // Spoken announcements need API 16 or later; older devices skip them but still get the
        // per-view content descriptions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) announceForAccessibility(text); // Announce the entire message

        final View bubbleTextView = getBubbleTextView(chatEntry, bubbleConf, text);

        // Entries with text get 10 dp inner padding on whatever view was built, photo entries
        // included when they carry text.
        if (chatEntry.getText() != null) {
            pxDp.setPaddingDp(bubbleTextView, 10, 10, 10, 10);
        }

        GrayBorder grbo = new GrayBorder(this.getContext(), bubbleTextView, pxDp, bubbleConf);
        bubbleFrame.addView(grbo);

        // Example: a 360 dp wide screen and a width factor of 0.8 give (360 - 20) * 0.8 = 272 dp
        // of bubble and 360 - 272 - 5 = 83 dp of slack.
        float widthBubble = (pxDp.pxToDp(dm.widthPixels) - 20) * bubbleConf.getBubbleWidth();
        float padding = (pxDp.pxToDp(dm.widthPixels) - widthBubble) - 5f;
        // Left bubbles get a 2.5 dp inset and a frame exactly the bubble width; right bubbles get
        // the slack as left padding and a frame that much wider, 272 + 83 = 355 dp in the example,
        // which pushes the bubble toward the right edge.
        float leftPadding  =  bubbleConf.isLeftAlignment() ? 2.5f : padding;
        int widthBubblePx =  pxDp.dpToPx(widthBubble + ( bubbleConf.isLeftAlignment() ? 0: leftPadding ));
        pxDp.setPaddingDp(bubbleFrame, leftPadding, 2.5f, 2.5f, 2.5f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT);
        params.width = widthBubblePx;
        bubbleFrame.setLayoutParams(params);
        // Measured at the exact frame width with a zero height spec, which is
        // MeasureSpec.UNSPECIFIED, so the recorded height is the content's natural height before
        // any layout pass; resizeSpacer needs it straight away.
        bubbleFrame.measure(MeasureSpec.makeMeasureSpec(widthBubblePx, MeasureSpec.EXACTLY), 0);
        lastBubbleHeight = pxDp.pxToDp(bubbleFrame.getMeasuredHeight());
        // Disabled entries are drawn at half opacity; disabled PCI_FORM entries also get no tap
        // action.
        if (!chatEntry.getIsEnable())
            bubbleFrame.setAlpha(0.5f);
        scroller.addView(bubbleFrame);

        // The spacer is rebuilt after every bubble so it sits below the new one and is sized by
        // its height.
        resizeSpacer();
        // make sure to scroll to the last bubble
        post(new Runnable() {
            @Override
            public void run() {
                // Posted so the scroll runs after the current message, once the new bubble and
                // spacer are in place; scrollToLastBubble defers once more.
                scrollToLastBubble();
            }
        });
    }

    /**
     * Inflate the chat message to the view.
     *
     * @param chatEntry the incoming message
     */
    private View getBubbleTextView(final ChatEntry chatEntry, final ChatBubbleConf bubbleConf, String bubbleContentDescription) {
        // Content is built by entry type: an ImageView for photos, a header plus bordered box for
        // secure forms, or a text view that is split into link targets when Linkify finds any.
        View bubbleTextView;
        if (chatEntry.getEntryType() == ChatEntry.ENTRY_TYPE.PHOTO) {
            ImageView photoImageView = new ImageView(getContext());
            photoImageView.setImageBitmap(chatEntry.getPhotoSharing());
            bubbleTextView = photoImageView;
            // Photos get the numbered announcement text as their description, since they have no
            // text of their own.
            photoImageView.setContentDescription(bubbleContentDescription);
        } else if (chatEntry.getEntryType() == ChatEntry.ENTRY_TYPE.PCI_FORM) {
            // The secure-form box borrows the sender's link border colour, border width and
            // background colour and is always left aligned.
            ChatBubbleConf systemBubbleConf = new ChatBubbleConf();
            systemBubbleConf.setBorderColor(bubbleConf.getLinkBorderColor());
            systemBubbleConf.setBorderWidth(bubbleConf.getLinkBorderWidth());
            systemBubbleConf.setBackgroundColor(bubbleConf.getLinkBackgroundColor());
            systemBubbleConf.setLeftAlignment(true);

            LinearLayout pciLayout = new LinearLayout(getContext());
            pciLayout.setOrientation(LinearLayout.VERTICAL);

            TextView pciHeaderTextView = new TextView(getContext());
            // The header shows the sender field in bold at the bubble font size, above the
            // bordered tap target.
            pciHeaderTextView.setText(chatEntry.getFrom());
            pciHeaderTextView.setFocusable(true);
            pciHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bubbleConf.getFontSize());
            pciHeaderTextView.setContentDescription(bubbleContentDescription);
            pciHeaderTextView.setTypeface(MainChatWindow.getFont(), Typeface.BOLD);
            pciHeaderTextView.setTextColor(bubbleConf.getFontColor());
            pxDp.setPaddingDp(pciHeaderTextView, 5, 5, 5, 5);
            pciLayout.addView(pciHeaderTextView);

            // The lock icon tint follows the link background: white on a dark one, black on a
            // light one.
            Drawable d = getLockIcon(bubbleConf.getLinkBackgroundColor());

            TextView pciTextView = new TextView(getContext());
            pciTextView.setText(chatEntry.getText());
            pciTextView.setFocusable(true);
            pciTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bubbleConf.getLinkFontSize());
            pciTextView.setContentDescription(bubbleContentDescription);
            pciTextView.setTypeface(MainChatWindow.getFont());
            pciTextView.setTextColor(bubbleConf.getLinkFontColor());
            // The icon sits at the right end of the text, 10 px from it.
            pciTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            pciTextView.setCompoundDrawablePadding(10);
            pxDp.setPaddingDp(pciTextView, 10, 10, 10, 10);
            GrayBorder pciGrayBorder = new GrayBorder(this.getContext(), pciTextView, pxDp, systemBubbleConf);
            pxDp.setPaddingDp(pciGrayBorder, 5, 5, 5, 5);
            // Only enabled entries get a click handler, so a disabled form bubble is inert as well
            // as faded.
            if (chatEntry.getIsEnable()) {
                pciGrayBorder.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (LPMobileLog.isDebug()) {
                            LPMobileLog.d("<ChatMessagesView.getBubbleLinkedView>"
                                    + " Clicked on the following link: " + chatEntry.getText());
                        }
                        ((com.evdedex.mobile.android.ui.chat.ChatMainActivity) getContext()).startSecureFormSession(chatEntry.getItemId());
                        // The context is cast to ChatMainActivity to start the form session, so
                        // hosting this view in another activity throws ClassCastException on tap;
                        // the web-view state then gets the action link, "true" and the item id.
                        StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_WEB_VIEW);
                        ChatViewManager.showViewForState(new String[]{chatEntry.getActionLink(), "true", chatEntry.getItemId()});
                    }
                });
            }
            pciLayout.addView(pciGrayBorder);
            bubbleTextView = pciLayout;
        } else {
            String fromMsg = chatEntry.getFromMsg();
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // A non-empty sender prefix is shown ahead of the message text; the bold span ends one
            // char before the prefix's end, so for a 7-char prefix such as "Agent: " indices 0 to
            // 5 are bold.
            if (!ServiceHelper.isEmpty(fromMsg)) {
                builder.append(fromMsg);
                builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, fromMsg.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.append(chatEntry.getText());

            TextView textView = new TextView(getContext());
            textView.setText(builder);
            textView.setFocusable(true);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bubbleConf.getFontSize());
            textView.setContentDescription(bubbleContentDescription);
            textView.setTypeface(MainChatWindow.getFont());
            textView.setTextColor(bubbleConf.getFontColor());
            // Linkify marks web URLs, email addresses and phone numbers as URLSpans in the
            // TextView's text, and getUrls returns them; with none the plain view is used as is.
            Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            final URLSpan[] links = textView.getUrls();

            if (links.length == 0) {
                bubbleTextView = textView;
            } else {
                // With links, the builder and spans go to getBubbleLinkedView, which replaces the
                // single view with separate pieces.
                bubbleTextView = getBubbleLinkedView(bubbleConf, bubbleContentDescription, builder, textView, links);
            }
        }
        return bubbleTextView;
    }

    /**
     * Get the drawable lock icon to be displayed with the PCI bubble.
     *
     * @param backgroundColor for bubble.
     * @return Drawable
     */
    @SuppressWarnings("deprecation")
    private Drawable getLockIcon(int backgroundColor) {
        // Decodes the lock PNG from the classpath next to LPMobileResource; the only checked
        // exception comes from closing the stream, and it is ignored.
        Bitmap stream = null;
        try (InputStream resourceAsStream = LPMobileResource.class.getResourceAsStream("LIOSecuredFormLockIcon.png")) {
            stream = BitmapFactory.decodeStream(resourceAsStream);
        } catch (IOException ignored) {
        }
        Drawable drawable = new BitmapDrawable(getResources(), stream);

        // SRC_ATOP paints the tint only where the icon has pixels, keeping its shape and
        // transparency.
        if (isDarkBrightness(backgroundColor)) {
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } else {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }

    /**
     * Checks if current color is considered to be dark .
     *
     * @param color Color to be tested.
     * @return true if the color is considered to be dark
     */
    private boolean isDarkBrightness(int color) {
        boolean isDarkBright;
        // Pure white short-circuits to light; the formula would give 255 for it anyway.
        if (color == Color.WHITE) {
            isDarkBright = false;
        } else if (android.R.color.transparent == color) {
            isDarkBright = true;
        } else {
            int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
            // Green weighs most and the weights sum to 1.0, so a gray yields its own component:
            // gray 200 gives 200, dark; gray 220 gives 220, light. Pure red gives about 125, dark.
            int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
                    * rgb[1] * .691 + rgb[2] * rgb[2] * .068);
            isDarkBright = brightness < 215;
        }
        return isDarkBright;
    }

    /**
     * Inflate the chat message with links.
     *
     * @param textView Text view with links
     * @param links    links from the incoming message
     * @return inflated message with links
     */
    private LinearLayout getBubbleLinkedView(final ChatBubbleConf bubbleConf, String bubbleContentDescription, SpannableStringBuilder builder, final TextView textView,
                                             final URLSpan[] links) {
        // Splits linkified text into a vertical run of plain text views and bordered link views in
        // text order, with prevSpanEnd marking the end of what has already been emitted.
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ChatMessagesView.getBubbleLinkedView>"
                    + " This msg contain links, rebuild this msg - " + textView.getText());
        }

        // Every link box in the message shares this one conf, built from the sender's link colours
        // and border and always left aligned.
        ChatBubbleConf systemBubbleConf = new ChatBubbleConf();
        systemBubbleConf.setBorderColor(bubbleConf.getLinkBorderColor());
        systemBubbleConf.setBorderWidth(bubbleConf.getLinkBorderWidth());
        systemBubbleConf.setBackgroundColor(bubbleConf.getLinkBackgroundColor());
        systemBubbleConf.setLeftAlignment(true);

        LinearLayout layoutMsgLinks = new LinearLayout(getContext());
        layoutMsgLinks.setOrientation(LinearLayout.VERTICAL);
        TextView txtTmp;
        GrayBorder grboTmp;
        int prevSpanEnd = 0;
        SpannableStringBuilder builderTmp = new SpannableStringBuilder();

        for (final URLSpan span : links) {
            // Span offsets come from the linkified text in textView but are applied to builder;
            // this relies on Linkify adding spans without changing characters.
            int spanStart = ((Spannable) textView.getText()).getSpanStart(span);
            int spanEnd = ((Spannable) textView.getText()).getSpanEnd(span);

            // Add the text before inline url to the textview
            if (spanStart > prevSpanEnd) {
                // Text between the previous emitted piece and this link is gathered first.
                builderTmp.append(builder, prevSpanEnd, spanStart);
            }

            if (builderTmp.length() > 0) {
                txtTmp = new TextView(getContext());
                txtTmp.setText(builderTmp);
                txtTmp.setFocusable(true);
                txtTmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, bubbleConf.getFontSize());
                txtTmp.setContentDescription(bubbleContentDescription);
                txtTmp.setTypeface(MainChatWindow.getFont());
                txtTmp.setTextColor(bubbleConf.getFontColor());
                layoutMsgLinks.addView(txtTmp);

                prevSpanEnd = spanStart;
                builderTmp.clear();
            }

            // A span starting before prevSpanEnd, such as one overlapping the previous link,
            // matches neither branch and adds no view.
            if (spanStart == prevSpanEnd) {
                // Add the inline url to the textview
                txtTmp = new TextView(getContext());
                txtTmp.setText(builder.subSequence(spanStart, spanEnd));
                txtTmp.setFocusable(true);
                txtTmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, bubbleConf.getLinkFontSize());
                txtTmp.setContentDescription(bubbleContentDescription);
                txtTmp.setTypeface(MainChatWindow.getFont());
                txtTmp.setTextColor(bubbleConf.getLinkFontColor());
                pxDp.setPaddingDp(txtTmp, 10, 10, 10, 10);

                // The click listener goes on the border wrapper, so the whole padded box, not only
                // the text, is the tap target.
                grboTmp = new GrayBorder(this.getContext(), txtTmp, pxDp, systemBubbleConf);
                pxDp.setPaddingDp(grboTmp, 5, 5, 5, 5);
                grboTmp.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (LPMobileLog.isDebug()) {
                            LPMobileLog.d("<ChatMessagesView.getBubbleLinkedView>"
                                    + " Clicked on the following link: " + span.getURL());
                        }
                        // Routing by URL scheme: mailto and tel open confirmation states with the
                        // raw URL; other URLs go to the delegate when it opts in, else to the
                        // in-app web view with "false" as the second argument.
                        if (span.getURL().startsWith("mailto:")) {
                            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_EMAIL_ALERT);
                            ChatViewManager.showViewForState(new String[]{span.getURL()});
                        } else if (span.getURL().startsWith("tel:")) {
                            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_PHONE_ALERT);
                            ChatViewManager.showViewForState(new String[]{span.getURL()});
                        } else {
                            // With no delegate registered, the in-app web view is used.
                            LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
                            if (delegateAPI != null && delegateAPI.shouldUseCustomActionForURLClicked()) {
                                delegateAPI.customActionForURLClicked(span.getURL());
                            } else {
                                StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_WEB_VIEW);
                                ChatViewManager.showViewForState(new String[]{span.getURL(), "false"});
                            }
                        }
                    }
                });
                layoutMsgLinks.addView(grboTmp);
                // prevSpanEnd now points past the link, so the next plain text starts after it.
                prevSpanEnd = spanEnd;
            }
        }

        // Add the rest text from the textview
        if (prevSpanEnd < builder.length()) {
            // Text after the last emitted piece becomes a final plain view; nothing is added when
            // a link ends the message.
            txtTmp = new TextView(getContext());
            txtTmp.setText(builder.subSequence(prevSpanEnd,
                    builder.length()));
            txtTmp.setFocusable(true);
            txtTmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, bubbleConf.getFontSize());
            txtTmp.setContentDescription(bubbleContentDescription);
            txtTmp.setTypeface(MainChatWindow.getFont());
            txtTmp.setTextColor(bubbleConf.getFontColor());
            layoutMsgLinks.addView(txtTmp);
        }
        return layoutMsgLinks;
    }


    /**
     * Add new chat entry and display it on the screen.
     * <p/>
     * The entry is added on the view's thread, so this method may be called from other threads.
     *
     * @param chatEntry Chat entry to add
     */
    public void addChatEntry(final ChatEntry chatEntry) {

        // Posting makes this callable from any thread; entries are added one at a time on the UI
        // thread in the order they were posted.
        post(new Runnable() {
            @Override
            public void run() {


                addChatBubbleView(chatEntry);
            }
        });
    }

    /**
     * scrolls to last bubble added to scroller.
     */
    public void scrollToLastBubble() {

        // Queued on the scroller so it runs on a later UI-thread message than the bubble
        // insertion; FOCUS_DOWN scrolls to the end of the content, past the spacer.
        scroller.post(new Runnable() {
            @Override
            public void run() {
                fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * This method pops up close chat alert and ends the session if the user
     * approves to.
     */
    final void popupInfoDialogEndChat() {
        // Shown through runOnUiThread so callers on any thread can request it; the dialog is built
        // on the activity given to the constructor.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setMessage(LocalizedStringsHandler.getStringMsg("ChatView.EndSessionQuestionAlertBodyStr"));
                alert.setTitle(LocalizedStringsHandler.getStringMsg("ChatView.EndSessionQuestionAlertTitleStr"));
                alert.setPositiveButton(
                        LocalizedStringsHandler.getStringMsg("ChatView.EndSessionQuestionAlertButtonYesStr"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Only the positive answer ends the session; what ending means is
                                // up to the subclass.
                                endSession();
                            }
                        });
                // The negative button only dismisses the dialog.
                alert.setNegativeButton(
                        LocalizedStringsHandler.getStringMsg("ChatView.EndSessionQuestionAlertButtonNoStr"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        });
                alert.show();
            }
        });
    }

    /**
     * Used to notify normally hidden ScrollView of it's contents. Otherwise not accessible.
     */
    @TargetApi(14)
    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {

        // A hover enter sets a summary such as "You have 4 messages in your live chat" after the
        // welcome bubble and three history entries; every other hover action clears it, and normal
        // hover dispatch always follows.
        if(event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            setContentDescription("You have " + count + " messages in your live chat");
        }
        else {
            setContentDescription(null);
        }
        return super.dispatchHoverEvent(event);
    }


    /**
     * Fills the three bubble confs from engagement branding keys; every colour goes through
     * Color.parseColor, so a malformed value throws before isBrandingConfSet is set and the next
     * initializeView reads everything again.
     */
    private void readBrandingConf(){

        systemBubble.setBackgroundColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("system_message.background.color")));
        systemBubble.setAlpha(BrandingHandler.getEngagementBrandingFieldInt("system_message.background.alpha"));
        systemBubble.setBorderWidth(BrandingHandler.getEngagementBrandingFieldInt("system_message.border.width"));
        systemBubble.setBorderColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("system_message.border.color")));
        systemBubble.setBubbleWidth(BrandingHandler.getEngagementBrandingFieldFloat("system_message.size.width"));
        systemBubble.setFontColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("system_message.font.color")));
        systemBubble.setFontSize(BrandingHandler.getEngagementBrandingFieldInt("system_message.font.size"));
        // The system bubble's side comes from branding: "left" in any letter case means left, any
        // other value right.
        systemBubble.setLeftAlignment(LEFT_ALIGNMENT.equalsIgnoreCase(BrandingHandler.getEngagementBrandingFieldStr("system_message.bubble_alignment")));

        // Agent and visitor confs also get link styles, used by link boxes and secure-form
        // bubbles; the system conf gets none here.
        agentBubble.setBackgroundColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.agent.background.color")));
        agentBubble.setAlpha(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.agent.background.alpha"));
        agentBubble.setBorderWidth(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.agent.border.width"));
        agentBubble.setBorderColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.agent.border.color")));
        agentBubble.setBubbleWidth(BrandingHandler.getEngagementBrandingFieldFloat("chat_bubbles.agent.size.width"));
        agentBubble.setFontColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.agent.font.color")));
        agentBubble.setFontSize(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.agent.font.size"));
        agentBubble.setLinkFontSize(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.agent.links.font.size"));
        agentBubble.setLinkFontColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.agent.links.font.color")));
        agentBubble.setLinkBorderColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.agent.links.border.color")));
        agentBubble.setLinkBorderWidth(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.agent.links.border.width"));
        agentBubble.setLinkBackgroundColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.agent.links.background.color")));
        // Agent bubbles are always on the left and visitor bubbles always on the right, whatever
        // the branding holds.
        agentBubble.setLeftAlignment(true);

        visitorBubble.setBackgroundColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.visitor.background.color")));
        visitorBubble.setAlpha(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.visitor.background.alpha"));
        visitorBubble.setBorderWidth(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.visitor.border.width"));
        visitorBubble.setBorderColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.visitor.border.color")));
        visitorBubble.setBubbleWidth(BrandingHandler.getEngagementBrandingFieldFloat("chat_bubbles.visitor.size.width"));
        visitorBubble.setFontColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.visitor.font.color")));
        visitorBubble.setFontSize(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.visitor.font.size"));
        visitorBubble.setLinkFontSize(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.visitor.links.font.size"));
        visitorBubble.setLinkFontColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.visitor.links.font.color")));
        visitorBubble.setLinkBorderColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.visitor.links.border.color")));
        visitorBubble.setLinkBorderWidth(BrandingHandler.getEngagementBrandingFieldInt("chat_bubbles.visitor.links.border.width"));
        visitorBubble.setLinkBackgroundColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("chat_bubbles.visitor.links.background.color")));
        visitorBubble.setLeftAlignment(false);

        isBrandingConfSet = true;

    }


    private  ChatBubbleConf getBubbleConf(ChatEntry chatEntry){
        // Exactly "System" selects the system style, ChatEntry.FROM_USER_MSG the visitor style,
        // and any other sender the agent style.
        return "System".equals(chatEntry.getFrom())  ?systemBubble
                :ChatEntry.FROM_USER_MSG.equals(chatEntry.getFrom()) ? visitorBubble : agentBubble;
    }

}
