/*
 * A single line of the chat transcript, built by one of four constructors depending on whether it
 * is a text message, a shared photo or a secure form link. Equality compares sender, text, item
 * id, type and the bitmap's identity, and the hash uses only text and type so it agrees with
 * equals.
 */
package com.evdedex.mobile.android.model;

import android.graphics.Bitmap;

/**
 * One line of the chat: a message (from the visitor, an agent or the system), a shared photo or a
 * secure form link.
 */
public class ChatEntry
{
    /**
     * The sender name used for the visitor's own lines, which getFromMsg turns into "You: ".
     */
    public static final String FROM_USER_MSG = "You";

    public enum ENTRY_TYPE
    {
        CHAT, PHOTO, PCI_FORM
    }

    private String from;
    private String text;
    private String itemId;
    private Bitmap photoSharing;
    private String actionLink;
    /**
     * Entries start enabled; setIsEnable lets a caller turn one off, for example a form link that
     * has already been used.
     */
    private boolean isEnable = true;
    private final ENTRY_TYPE entryType;

    public ChatEntry(String text, String from, ENTRY_TYPE entryType)
    {
        this.text = text;
        this.from = from;
        this.entryType = entryType;
    }

    /**
     * The arguments come in the order from then text, the reverse of the first constructor; it
     * also sets the item id.
     */
    public ChatEntry(String from, String text, String itemId, ENTRY_TYPE entryType)
    {
        this(text, from, entryType);
        this.itemId = itemId;
    }

    public ChatEntry(Bitmap photo, String from, ENTRY_TYPE entryType)
    {
        // The cast picks the String constructor; a bare null would match both it and the Bitmap
        // constructor and would not compile.
        this((String) null, from, entryType);
        this.photoSharing = photo;
    }

    /** A secure form: its header, and the form's URL that a tap opens. */
    public ChatEntry(String header, String formUrl)
    {
        // A form has no sender, and its URL doubles as the item id, so two form entries with the
        // same URL and header compare equal.
        this(header, null, ENTRY_TYPE.PCI_FORM);
        this.actionLink = formUrl;
        this.itemId = formUrl;
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    /** The sender shown before the text, as "From: ". */
    public String getFromMsg()
    {
        // Null or empty senders give null, so system lines show no prefix; "Agent" gives "Agent:
        // ".
        return from == null || from.isEmpty() ? null : from + ": ";
    }

    public String getText()
    {
        return text;
    }

    public String getItemId()
    {
        return itemId;
    }

    public String getActionLink()
    {
        return actionLink;
    }

    public Bitmap getPhotoSharing()
    {
        return photoSharing;
    }

    public boolean getIsEnable()
    {
        return isEnable;
    }

    public void setIsEnable(boolean enable)
    {
        this.isEnable = enable;
    }

    public ENTRY_TYPE getEntryType()
    {
        return entryType;
    }

    public String getContentDescription()
    {
        // Missing parts become empty strings: sender "You" and text "Hi" give "You: Hi", sender
        // null and text "Hi" give "Hi", and both null give "".
        return (getFromMsg() == null ? "" : getFromMsg()) + (text == null ? "" : text);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ChatEntry))
        {
            return false;
        }
        ChatEntry other = (ChatEntry) o;
        // Photos are compared by reference, so two entries holding the same picture in different
        // Bitmap objects are not equal.
        return entryType == other.entryType && eq(from, other.from) && eq(text, other.text) && eq(itemId, other.itemId)
                && photoSharing == other.photoSharing;
    }

    @Override
    public int hashCode()
    {
        // The hash uses only text and entry type, which equal entries always share, so it stays
        // consistent with equals.
        return (text == null ? 0 : text.hashCode()) * 31 + entryType.hashCode();
    }

    private static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
