/*
 * MenuInflater wrapper that first inflates through the base inflater and then reads the same menu
 * XML again to reset item titles. For each item with an id and a title or condensed title, it
 * looks up the item in the menu and sets the text from the application context's Resources, so
 * titles come from those Resources rather than the base inflater's. get() returns an existing
 * PluginMenuInflater unchanged instead of wrapping it again.
 */
package com.zenrivio.plugin

import android.content.Context
import android.util.Xml
import android.view.Menu
import android.view.MenuInflater
import com.zenrivio.android.debug.McLog
import com.zenrivio.plugin.resources.R
import android.content.res.XmlResourceParser
import org.xmlpull.v1.XmlPullParser

class PluginMenuInflater private constructor(context: Context, private val baseInflater: MenuInflater)
    : MenuInflater(context) {

    companion object {

        const val XML_ITEM: String = "item"

        fun get(context: Context, base: MenuInflater): MenuInflater {
            return if (base is PluginMenuInflater) base else PluginMenuInflater(context, base)
        }
    }

    private val context: Context = context.applicationContext

    /**
     * Walks each START_TAG named item; for example, an item with android:id a and android:title t
     * sets findItem(a).title to getText(t) and leaves the condensed title alone. Items missing
     * from the menu are skipped. Any exception is logged with the hex resource id and ends the
     * walk, and the parser is closed either way.
     */
    private fun reviseMenu2(resId: Int, menu: Menu) {
        val resources = context.resources
        var parser: XmlResourceParser? = null
        try {
            // getLayout is used only to obtain an XmlResourceParser for the menu resource id.
            parser = resources.getLayout(resId)
            val attrs = Xml.asAttributeSet(parser)
            var eventType = parser.eventType
            while (XmlPullParser.END_DOCUMENT != eventType) {
                if (XmlPullParser.START_TAG == eventType && XML_ITEM == parser.name) {
                    val array = context.obtainStyledAttributes(attrs, R.styleable.MenuItem)
                    val id = array.getResourceId(R.styleable.MenuItem_android_id, 0)
                    val titleId = array.getResourceId(R.styleable.MenuItem_android_title, 0)
                    val densedTitleId = array.getResourceId(R.styleable.MenuItem_android_titleCondensed, 0)
                    array.recycle()
                    // An id of 0 means the attribute was absent, so items without an id or without
                    // any title are left untouched.
                    if (0 != id && (0 != titleId || 0 != densedTitleId)) {
                        val item = menu.findItem(id)
                        if (null != item) {
                            if (0 != titleId) {
                                item.title = resources.getText(titleId)
                            }
                            if (0 != densedTitleId) {
                                item.titleCondensed = resources.getText(densedTitleId)
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            McLog.w("PluginMenuInflater", "reviseMenu(0x" + Integer.toHexString(resId) + ")", e)
        } finally {
            parser?.close()
        }
    }

    override fun inflate(menuRes: Int, menu: Menu) {
        baseInflater.inflate(menuRes, menu)
        reviseMenu2(menuRes, menu)
    }
}
