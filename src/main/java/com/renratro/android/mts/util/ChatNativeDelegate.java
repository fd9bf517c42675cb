package com.renratro.android.mts.util;

import android.webkit.JavascriptInterface;

import com.renratro.android.mts.chat.ChatController.ChatDelegate;

/**
 * Lets script in a WebView close the chat by forwarding closeChat to a ChatDelegate; setDelegate
 * must be called first.
 */
public class ChatNativeDelegate {

	private ChatDelegate mDelegate;
	
	public void setDelegate(ChatDelegate delegate){
		mDelegate = delegate;
	}
	
	@JavascriptInterface
	public void closeChat(){
		mDelegate.onCloseChat();
	}
	
}
