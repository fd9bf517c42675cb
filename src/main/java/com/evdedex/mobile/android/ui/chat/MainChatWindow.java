/*
 * Builds a chat screen in code as a RelativeLayout with a notification bar at the top, the message
 * list in the middle, a tap-to-hide bar and a send bar at the bottom, coloured and sized from
 * branding values read before any bar is built. Subclasses supply the actions (send, hide, end,
 * email, typing) that the views call back into. Text typed into the send bar is mirrored into the
 * ChatWindowManage object so a rebuilt window can restore it. The runOnTextChange flag ties
 * typing, the send button and sending together: the first edit after a reset enables the button
 * and fires visitorTyping once, and a successful send resets it. Soft keyboard show and hide
 * requests are posted to the view's queue, and a hide cancels any show still pending.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.PxDpConverter;

import java.util.List;

/**
 * Base chat screen: a notification bar on top, the message list, a hide bar and the send bar.
 */
public abstract class MainChatWindow extends RelativeLayout {

    /**
     * View ids used both by setId and by the RelativeLayout rules that stack the bars, so each
     * must stay distinct within this layout.
     */
    private static final int ID_TOP_BAR = 1;
    private static final int ID_BOTTOM_BAR = 2;
    private static final int ID_MID_BAR = 3;
    private static final int ID_HIDE_BAR = 4;
	public static final int ID_TEXT_EDIT = 5;
    private static final int ID_SEND_BUTTON = 6;
    


    protected abstract boolean sendText(String text);
	protected abstract void hideChat();
    protected abstract void sendEmailChatRequest(String email);

    protected abstract void endSession();

    protected abstract void endSession(LPMobileEndChatCallback callback);

    protected abstract void visitorTyping();

    /**
     * True once the current message has produced a visitorTyping call and enabled the send button;
     * onSendAction clears it after a successful send.
     */
    boolean runOnTextChange = false;

	Activity activity = null;
    ChatWindowManage activitySupport;
    /**
     * View shown in the middle area; showChatView hides the previous one with GONE instead of
     * removing it.
     */
    View activeView;
    EditText textEdit;
    Button sendTextButton;
    private AnimatedTopChatBar animatedNotificationBar;
    /**
     * Static, so it holds the font from the most recent branding load and is shared by every
     * instance; it is null until one has loaded.
     */
    private static Typeface font;


    /**
     * Branding values; the empty strings and -1 sizes are placeholders that getBrandingConf
     * replaces before any bar parses them.
     */
    private String bottomBarBGColor = "";
    private int bottomBarTextSize = -1;
    private String bottomBarTextColor = "";
    private boolean isBrandingConfSet = false;
    private String bottomBarSendButtonTextColor = "";
    private String bottomBarSendButtonColor = "";
    private int bottomBarSendButtonTextSize = -1;
    private String hideBarBGColor = "";
    private String hideBarTextColor = "";
    private int hideBarTextSize = -1;
    private String bottomBarHintColor = "";
    private String bottomBarPlusButtonColor = "";
    private PxDpConverter pxDp;

    public MainChatWindow(ChatWindowManage viewManager,
			Activity activity,  Context appContext) {
		super(appContext);
		
		this.activity = activity;
		activitySupport = viewManager;

        pxDp = new PxDpConverter(activity);

        // Setup the views for the appropriate layout
        RelativeLayout.LayoutParams topBarLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, pxDp.dpToPx(45f));
        // Only the top edge matters here; the rule value just has to be non-zero.
        topBarLayoutParams.addRule(ALIGN_PARENT_TOP, ID_TOP_BAR);

        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomLayoutParams.addRule(ALIGN_PARENT_BOTTOM, ID_BOTTOM_BAR);

        RelativeLayout.LayoutParams hideLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Places the hide bar directly above the send bar, which gets ID_BOTTOM_BAR in bottomBar.
        hideLayoutParams.addRule(ABOVE, ID_BOTTOM_BAR);

        // A new instance always starts with the flag false, so branding is read here; it must come
        // before the bars, because they pass these colours to Color.parseColor.
        if(isBrandingConfSet == false){
            this.getBrandingConf();
        }
        addView(topBar(appContext),topBarLayoutParams);
        addView(hideBar(appContext),hideLayoutParams);
        addView(bottomBar(appContext),bottomLayoutParams);
        // Added last so its BELOW and ABOVE rules can refer to the top bar and hide bar already in
        // the layout.
        showChatView();

        if(chatBackground==null) {
            chatBackground = UIHelper.getChatBackground();
        }

        setBackgroundDrawable(chatBackground);

        // The IME runnables are field initializers, so they already exist when this posts one from
        // the constructor.
        setKeyboardVisibility(true);
                
      }

    private GradientDrawable chatBackground;


    /**
     * Fills every branding field and the shared font in one pass, then marks the set as loaded.
     */
    private void getBrandingConf(){

        bottomBarBGColor = BrandingHandler.getEngagementBrandingFieldStr("send_bar.background.color");
        bottomBarTextColor = BrandingHandler.getEngagementBrandingFieldStr("send_bar.text_field.font.color");
        bottomBarTextSize = BrandingHandler.getEngagementBrandingFieldInt("send_bar.text_field.font.size");
        bottomBarHintColor =  BrandingHandler.getEngagementBrandingFieldStr("send_bar.text_field.placeholder.font.color");

        bottomBarSendButtonTextColor = BrandingHandler.getEngagementBrandingFieldStr("send_bar.send_button.font.color");
        bottomBarSendButtonTextSize = BrandingHandler.getEngagementBrandingFieldInt("send_bar.send_button.font.size");
        bottomBarSendButtonColor = BrandingHandler.getEngagementBrandingFieldStr("send_bar.send_button.background.color");
        bottomBarPlusButtonColor = BrandingHandler.getEngagementBrandingFieldStr("send_bar.plus_button.color");

        hideBarBGColor= BrandingHandler.getEngagementBrandingFieldStr("hide_bar.background.color");
        hideBarTextColor= BrandingHandler.getEngagementBrandingFieldStr("hide_bar.label.font.color");
        hideBarTextSize = BrandingHandler.getEngagementBrandingFieldInt("hide_bar.label.font.size");
        font = BrandingHandler.getFont();
        isBrandingConfSet = true;
        
    }
    
    // Displays the chat
    private ChatMessagesView scrollableMessages(Activity activity, Context appContext,
                                                List<ChatEntry> chatHistory) {
    	
    	// Anonymous subclass that sends the message view's end and hide actions on to this window.
    	ChatMessagesView chatView = new ChatMessagesView(activity,appContext) {
    		@Override
    		public void endSession() {
	    			// Calling set on end chat in case the visitor pressed
	    			// on end chat button. 
                    StateHandler.setEndChat();

		    		// The end-chat state is set before the subclass ends the session, and the
		    		// delegate is told only after that; with no delegate, neither onEndChat nor
		    		// the chatEnd event is sent.
		    		MainChatWindow.this.endSession();

                    LPMobileDelegateAPI api = ChatServiceFactory.getInstance().getDelegateAPI();
                    if (api != null){
                        LPMobileLog.i("<Delegate Method> set onEndChat by the visitor");
                        // The true argument reports that the visitor ended the chat.
                        api.onEndChat(true);
                        ServiceHelper.reportOnEvent("chatEnd");
                    }
    		}
    		
    		@Override
    		public void hideChat() {
    			MainChatWindow.this.hideChat();
    		}
    	};

        pxDp.setPaddingDp(chatView,2.5f,2.5f,2.5f,2.5f);

        chatView.initializeView(chatHistory);
    	chatView.setId(ID_MID_BAR);


    	return chatView;
    }
    
    protected void showChatView() {
    	if (activeView != null) {
    		activeView.setVisibility(View.GONE);
    	}
        
    	// The activity serves as both activity and context; the saved history is replayed into the
    	// new view.
    	View chatView = scrollableMessages(activity, activity, activitySupport.getChatHistory());
	    // Fills the space between the top bar and the hide bar, so the list shrinks when the send
	    // bar grows.
	    LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    params.addRule(BELOW, MainChatWindow.ID_TOP_BAR);
	    params.addRule(ABOVE,MainChatWindow.ID_HIDE_BAR);
    	activeView = chatView;
	    addView(chatView, params);
    }
    // Bar that hides the chat when clicked
    private FrameLayout hideBar(Context appContext) {

        FrameLayout layout = new FrameLayout(appContext);

        TextView dismissLabel = new TextView(appContext);
        dismissLabel.setText(LocalizedStringsHandler.getStringMsg("ChatView.DismissalLabelStr"));
        dismissLabel.setContentDescription("Hide Chat Button");
        // Size is taken in sp from the branding value.
        dismissLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, hideBarTextSize);
        dismissLabel.setGravity(Gravity.CENTER);
        dismissLabel.setTextColor(Color.parseColor(hideBarTextColor));
        dismissLabel.setTypeface(getFont());

        pxDp.setPaddingDp(dismissLabel,2.5f,7.5f,2.5f,7.5f);

        layout.setBackgroundColor(Color.parseColor(hideBarBGColor));
        layout.addView(dismissLabel);

        LayoutParams layoutParams= new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        layout.setLayoutParams(layoutParams);

        // clicking the bar hides the chat
        layout.setId(ID_HIDE_BAR);
        layout.setClickable(true);
	    layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calls the subclass hideChat of this window.
                hideChat();
            }
        }
        );
        return layout;
    }
   
    // The bottom bar contains the edit text and send button 
    private FrameLayout bottomBar(Context appContext) {

        FrameLayout layout = new FrameLayout(appContext);

        TableLayout table = new TableLayout(appContext);
        // Stretching column 0 lets the text area take the width the send button leaves over.
        table.setColumnStretchable(0, true);


        // The cursor style is looked up by name in the host app's package and applied through a
        // theme wrapper.
        int LPCursorStyle =  getResources().getIdentifier("LPCursorStyle", "style", activity.getPackageName());
        final Context contextThemeWrapper = new ContextThemeWrapper(appContext, LPCursorStyle);

        textEdit = new EditText(contextThemeWrapper);
		textEdit.setHint(LocalizedStringsHandler.getStringMsg("ChatView.SendMsgPlaceholderStr"));
        textEdit.setHintTextColor(Color.parseColor(bottomBarHintColor));

        textEdit.setMaxWidth(40);
        textEdit.setEnabled(true);

        textEdit.setId(ID_TEXT_EDIT);


        // Restores text typed before the window was rebuilt, with the cursor at its end; the
        // TextWatcher is added later, so this does not count as typing.
        String textInProgress  = activitySupport.getTextInProgress();
        if (textInProgress != null && textInProgress.length() > 0) {
        	textEdit.setText(textInProgress);
        	textEdit.setSelection(textInProgress.length());
        }

        // Focus on the field shows the keyboard and losing focus hides it.
        textEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    setKeyboardVisibility(true);
                }else{
                    setKeyboardVisibility(false);
                }
            }
        });
        textEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field scrolls the list to the newest bubble so it stays visible
                // above the keyboard.
                if(activeView instanceof ChatMessagesView){
                    ((ChatMessagesView) activeView).scrollToLastBubble();
                }
            }
        });

        sendTextButton = new Button(appContext);
		sendTextButton.setText(LocalizedStringsHandler.getStringMsg("ChatView.SendMsgButtonStr"));
        sendTextButton.setTextColor(Color.parseColor(bottomBarSendButtonTextColor));
        // The one-argument setTextSize uses sp units.
        sendTextButton.setTextSize(bottomBarSendButtonTextSize);
        sendTextButton.setBackgroundColor(Color.parseColor(bottomBarSendButtonColor));
        sendTextButton.setTypeface(getFont());
        sendTextButton.setId(ID_SEND_BUTTON);
        sendTextButton.setClickable(true);
        
        // With restored text and a live connection, the button starts enabled and the flag is set,
        // so the next edit does not fire visitorTyping again.
        if (textInProgress != null && textInProgress.length() > 0) {
        	if(!ChatConnectionHandler.isChatDisconnected()){
	        	sendTextButton.setEnabled(true);
	        	runOnTextChange = true;
        	}
        } else {
        	sendTextButton.setEnabled(false);
        }
        
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            	// Mirrors every edit into the manager so the text survives a rebuild.
            	activitySupport.setTextInProgress( textEdit.getText().toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				// Only the first change after a reset acts: for example, typing "hi" enables the
				// button and calls visitorTyping on "h" and skips "i". While the chat is
				// disconnected the flag stays false, so later edits keep checking.
				if (!runOnTextChange) {
					if(!ChatConnectionHandler.isChatDisconnected()){
						sendTextButton.setEnabled(true);
						visitorTyping();
						runOnTextChange = true;
					}
				}
            }
		});
        textEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
			    // Other editor actions are left unhandled and fall through to default handling.
			    if (actionId == EditorInfo.IME_ACTION_SEND) {
		        	onSendAction();
			        handled = true;
			    }
			    return handled;
			}
		});
        
		textEdit.setMaxLines(3);
		textEdit.setTextColor(Color.parseColor(bottomBarTextColor));
		textEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, bottomBarTextSize);
		textEdit.setTypeface(MainChatWindow.getFont());

        sendTextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendAction();
            }
        });

        LinearLayout editHolderLayout = new LinearLayout(appContext);
        editHolderLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Weight 1 lets the text field fill the holder beside the optional plus button.
        LinearLayout.LayoutParams textEditLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();

		// The plus button appears, left of the text field, only when a delegate exists and enables
		// photo sharing.
		if(delegateAPI != null && delegateAPI.shouldEnablePhotoSharing()){
			ImageView plusImageView = getPlusImageView(appContext);
            pxDp.setPaddingDp(plusImageView,10f,12f,10f,10f);
			editHolderLayout.addView(plusImageView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

        pxDp.setPaddingDp(editHolderLayout,3f,0f,3f,0f);

        editHolderLayout.addView(textEdit, textEditLayoutParams);


	    TableRow row = new TableRow(appContext);
	    row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(editHolderLayout);
        row.addView(sendTextButton);
        
	    table.addView(row);
	    
        // Color.parseColor needs a valid colour string from branding here and in the other bars.
        layout.setBackgroundColor(Color.parseColor(bottomBarBGColor));
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
        		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout.addView(table);
        layout.setId(ID_BOTTOM_BAR);

        return layout;
    }

	/**
	 * Builds the attachment button as a plus sign drawn on a 50x50 bitmap in the branded colour.
	 */
	private ImageView getPlusImageView(Context context) {

		//Now draw the plus sign in code:
		Paint paint = new Paint();
		paint.setColor(Color.parseColor(bottomBarPlusButtonColor));

		Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// An 8-pixel band from y 21 to 29 across the whole width forms the horizontal stroke.
		canvas.drawRect(0, 21, 50, 29, paint);
		canvas.drawRect(21, 50, 29, 0, paint);

		ImageView plusView = new ImageView(context);

		plusView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside an active chat the menu is not opened; a long toast with the localized
				// attach message is shown instead.
				if (StateHandler.isInActiveChat() ){
					// Changing the lifecycle state first lets showViewForState pick the plus menu.
					StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_PLUS_MENU);
					ChatViewManager.showViewForState();
				}else{
					String text = LocalizedStringsHandler.getStringMsg("PhotoSharing.AttachStartChatAlertBody");
					UIHelper.showValidationErrorMsg(activity, text, "photo_sharing", Toast.LENGTH_LONG);
				}


			}
		});
		plusView.setImageBitmap(bitmap);
		return plusView;
	}

    /**
     * Shared by the send button and the keyboard send action.
     */
    final void onSendAction(){
        String text = textEdit.getText().toString();
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("Visitor send the message: " + text);
        }
        // Whitespace-only input is ignored; the check uses the trimmed text, but the message is
        // sent untrimmed.
        if (!text.trim().isEmpty()) {
            if (sendText(text)) {
                // Clearing fires onTextChanged while the flag is still true, so it does not count
                // as typing; the flag is reset only afterwards.
                textEdit.setText("");
                setKeyboardVisibility(false);
                runOnTextChange = false;
            } else {
                // On failure the text stays in the field so the visitor can try again.
                LPMobileLog.e("Failed to send the visitor msg: " + text);
            }
        }
    }

    final void setKeyboardVisibility(boolean visible){
        if(visible){
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("Should show the keyboard, rotation state: " + display.getRotation());
            }
            // The keyboard is shown only in the display's natural rotation; in any other rotation
            // this request does nothing.
            if(display.getRotation() == Surface.ROTATION_0){
                // Posting delays the request until the view has been laid out and can take the
                // input.
                post(mShowImeRunnable);
            }
        }else{
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("Should hide the keyboard");
            }
            post(mHideImeRunnable);
        }
    }

    Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(textEdit, 0);
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("end showing the keyboard - MainChatWindow");
                }
            }
        }
    };

    private Runnable mHideImeRunnable = new Runnable() {
        public void run() {
            // Drops a show request still in the queue so it cannot reopen the keyboard after this
            // hide.
            removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The window token comes from this view, so hiding needs it to be attached to a
                // window.
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("end hiding the keyboard - MainChatWindow");
                }
            }
        }
    };

    // Top bar shows animated notifications
    private FrameLayout topBar(Context appContext) {

        DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);


        RelativeLayout.LayoutParams topBarLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        animatedNotificationBar = new AnimatedTopChatBar(appContext, activity);
        pxDp.setPaddingDp(animatedNotificationBar,2.5f,2.5f,2.5f,2.5f);
        animatedNotificationBar.setLayoutParams(topBarLayoutParams);
        // The chat view is placed BELOW this id, so the notification bar keeps this id.
        animatedNotificationBar.setId(ID_TOP_BAR);
        return animatedNotificationBar;
    }

	public void addChatEntry(ChatEntry addedEntry) {
        // Entries are added only when the middle area holds the message list.
        if(activeView instanceof ChatMessagesView) {
		    ((ChatMessagesView) activeView).addChatEntry(addedEntry);
        }
	}

    public void showNotification(String notification){
        // Does nothing if the top bar has not been built yet.
        if(animatedNotificationBar != null) {
            animatedNotificationBar.animateInText(notification);
        }
    }

	public void enableSendButton() {
		if(sendTextButton != null) {
			// Posting moves the change onto the view's UI thread.
			post(new Runnable() {
				@Override
				public void run() {
					sendTextButton.setEnabled(true);
				}
			});
		}
	}

	public void resizeChatScreen() {
        if(activeView instanceof ChatMessagesView) {
            ((ChatMessagesView) activeView).resizeSpacer();
        }
	}

    /**
     * Returns the shared branding font, which may be null before any instance has loaded branding.
     */
    public static Typeface getFont(){return font;}

}
