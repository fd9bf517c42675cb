package com.ixsarix.restore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.activities.RestoreListener;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.commands.RestoreCountCommand;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the downloaded file one SMS element at a time, with itself as the SAX handler. Child text
 * is collected in values, and a message is inserted at each closing SMS tag.
 */
public final class SmsRestore extends BaseRestore {
	
	Hashtable<XmlTags, String> values = null;
	public SmsRestore(Context context, RestoreListener l) {
		super(context, l);
		dataType = DataTypes.SMS;
		values = new Hashtable<XmlTags, String>(6);
		smsValues = new ContentValues();
	}

	XmlTags currentTag;
	boolean skipElement = false;
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		try {
			skipElement = false;
			// valueOf is case-sensitive and throws for any other name; such elements are flagged
			// so their text is not stored.
			currentTag = XmlTags.valueOf(localName);
		} catch(Exception e) {
			skipElement = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if( skipElement) {
			skipElement = false;
			return;
		}
		try {
			XmlTags tag = XmlTags.valueOf(localName);
			if( tag == XmlTags.SMS) {
				try {
					persistSms();
				} catch(ParsingCancelledException e) {
					// The cancel becomes a SAXException to stop this parse. Since the state stays
					// CANCELLING, every later element stops the same way.
					throw new SAXException();
				}
				clearValues();
			}
		} catch (SAXException e) {
			throw e;
		}catch (Exception e) {  // we may be parsing some tag that we dont understand &r ignore them
			return;
		}
	}
	
	

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if( skipElement)
			return;
		// SAX may deliver one text node in several chunks, so the pieces are joined. Whitespace
		// between sibling elements lands on the previous tag and is trimmed away.
		String value = values.get(currentTag);
		if( value == null ) {
			value = new String(ch, start, length);
		} else {
			value += new String(ch, start, length);
		}
		values.put(currentTag, value);
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// external entities are never loaded
		return new InputSource(new StringReader(""));
	}

	private void persistSms() throws ParsingCancelledException {
		
		if( getRestoreState() == RestoreState.CANCELLING) {
			throw new ParsingCancelledException();
		}
		
		// Trimmed whole, once joined: a chunk ends at each entity (&amp;), and the spaces beside it are the text's.
		for (java.util.Map.Entry<XmlTags, String> value : values.entrySet()) {
			value.setValue(value.getValue().trim());
		}
		int _Id = 0;
		try{
			// A missing or non-numeric Id stays 0, and insertSms then leaves _id to the provider.
			_Id = Integer.parseInt(values.get(XmlTags.Id));
		} catch (NumberFormatException nfe){
			
		}
		String bodyText = values.get(XmlTags.Text);
		String addr = values.get(XmlTags.Number);

		// An empty result means no row has this id, so the id is reused. A different row gets the
		// message inserted under a new id. An equal body and address means the message is already
		// there.
		String existingHash = dataType.getHashComponent(context, dataType.mUri,
				"_id=" + _Id, new String[] { "body", "address" });

		if (!existingHash.equals(bodyText + addr)) {
			long date;
			// English locale so the AM/PM marker parses whatever the device locale is; an
			// unparsable date falls back to the current time.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
			try {
				date = dateFormat.parse(values.get(XmlTags.Date)).getTime();
			} catch (ParseException e) {
				Logger.e("SmsRestore", "", e);
				date = System.currentTimeMillis();
			}
			// A missing or non-numeric Folder throws; endElement swallows it, so that message is
			// neither inserted nor counted.
			insertSms((existingHash.length() == 0) ? _Id : -1, // if SMS are different then try to save it as a new one
														// SMS
					bodyText, // body
					date, // date
					addr, // address
					-1, // contact id
					mapFolderType(Integer.parseInt(values.get(XmlTags.Folder)))); // folder
		} else {
			Logger.d("SmsRestore", "Same as old SMS - not persisting");
		}
		// Messages already present are counted as restored too.
		restoredCount++;
		notifyListener();
		// Persisting fills the second half of the range, e.g. 4 of 10 gives step 14 of 20, which
		// is 85 percent.
		notifyProgress(this.totalCount + this.restoredCount, totalCount * 2, 50, 100);
	}

	
	
	private void clearValues() {
		values.clear();
		
	}

	ContentValues smsValues;
	
	public boolean insertSms(int _Id, String messageType, long date, String addr, int contactId, int folderId)
	{
		smsValues.clear();
		// Only a positive id is written, so 0 and -1 let the provider assign one; a non-positive
		// contact id likewise leaves person unset.
		if( _Id > 0) {
			smsValues.put("_id", _Id);
		}
		smsValues.put("body", messageType);
		smsValues.put("date", date);
		smsValues.put("address", addr);
		if( contactId > 0 ) {
			smsValues.put("person", contactId );
		}
		smsValues.put("type", folderId);
		smsValues.put("reply_path_present", 0);
		smsValues.put("protocol", 0);
		// Restored messages are marked read.
		smsValues.put("read", 1);
		Cursor c = null;
		try {
			Uri insertedUri = contentResolver.insert(dataType.mUri, smsValues);
			// The inserted row is read back and its hash stored under its new id and data type.
			// Any exception returns false, which persistSms ignores.
			c = contentResolver.query(insertedUri,
					dataType.mstrColsForHash, null, null, null);
			if( c != null && c.moveToFirst() ) {
				storage.store(c.getInt(0),
						dataType.mnType, dataType.getHashString(context, c));
			}
		} catch(Exception e) {
			return false;
		} finally {
			if( c != null) {
				c.close();
			}
		}
		return true;		
	}

	enum XmlTags {
		SMS,
		Id,
		Text,
		Date,
		Number,
		Folder
	}

	@Override
	void restoreFromFile(String tempFileName, String cc, String mc) {
		// The file holds a sequence of <SMS> elements, each with Id, Text, Date, Number and Folder children.
		if( Logger.isLoggable("SmsRestore", Log.DEBUG)) {
			Logger.d("SmsRestore", "Persisting SMS Data from file - "
				+ tempFileName);
		}
		
		BufferedInputStream is = null;
		ByteArrayInputStream bais = null;
		try {
			// Namespace-aware, so that the handler gets each element's localName.
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setNamespaceAware(true);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			is = new BufferedInputStream(context.openFileInput(tempFileName));
			InputStreamReader reader = new InputStreamReader(is);
			
			String element = "";
			
			// while there is some data read and parse it
			while (true) {
				// Reads 2000-character chunks. If a chunk ends inside a tag or has no tag characters,
				// single characters are read up to the next '>' so no tag is split between chunks.
				char[] data = new char[2000];
				int n = reader.read(data);
				if (n == -1) {
					break;
				}
				String s = new String(data, 0, n);
				
				// before reading a new data see if we are looking at a tag&verify
				// if it is a complete tag
				
				int pos = s.lastIndexOf('<');
				int pos1 = s.lastIndexOf('>');
				// see if the last tag was complete
				if( pos > pos1 || (pos == -1 && pos1 == -1)) {
					// the last tag wasn't
					StringBuffer tail = new StringBuffer(10);
					int c = reader.read();
					if( c != -1) {
						tail.append((char)c);
						// read until the end of the last tag is encountered or EOF is encountered
						// whichever happens first
						while( c != -1 && c != '>') {
							c = reader.read();
							if( c != -1)
								tail.append((char)c );
						}
					}
					s += tail.toString();
				}
				
				if( Logger.isLoggable("SmsRestore", Log.DEBUG)) {
					Logger.d("SmsRestore", "BufData = " + s);
				}
				
				// Each complete SMS element is parsed on its own, so one bad message does not stop
				// the rest. An element opened but not closed in this chunk is kept in element and
				// completed from the next chunk.
				int index1 = s.indexOf("<SMS>");
				int index2 = s.indexOf("</SMS>");
				if(index1 == -1 && index2 == -1 && element.length() > 0 && !element.endsWith("</SMS>"))
				{
					element += s;
				}
				while(index1 != -1 || index2 != -1)
				{
					boolean parse = false;
					// A close with no open before it ends the element carried from the previous
					// chunk.
					if(index1 == -1 && index2 != -1)
					{
						parse = true;
						element += s.substring(0,index2+6);
					}
					else if(index1 != -1 && index2 == -1)
					{
						element = s.substring(index1);
					}
					else if(index1 < index2)
					{
						parse = true;
						element  = s.substring(index1, index2+6);
					}
					else if(index1 > index2)
					{
						// This close belongs to the carried element; the following open is handled
						// on the next pass.
						parse = true;
						element = element + s.substring(0,index2 + 6);
					}

					
					if(parse == true )
					{
						clearValues();
						try	{
							bais = new ByteArrayInputStream(element.getBytes());
							saxParser.parse(bais, this);
						}
						catch (SAXException e){
							if( Logger.isLoggable("SmsRestore", Log.ERROR)) {
								Logger.e("SmsRestore", "Exception while parsing " + element, e);
							}
								// Only the parser's not-well-formed error triggers one retry
								// without non-graphic characters; if that also fails, the message
								// is skipped.
								if( e.getMessage() != null && e.getMessage().contains("not well-formed") ) { 
									Logger.d("SmsRestore", "Not well formed. Trying again after removing non - printable characters");
									// remove any non-printable characters from the xml and try again 
									StringBuffer sb = new StringBuffer(element.length());
									for( int i = 0;  i < element.length(); ++i) {
										char ch = element.charAt(i);
										// only characters with a visible glyph, spaces, tabs and line breaks are kept
										boolean save = TextUtils.isGraphic(ch) || ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r';
										if( save) {
											sb.append(ch);
										} 
									}
									bais = new ByteArrayInputStream(sb.toString().getBytes());
									try {
										saxParser.parse(bais, this);
									}
									catch (SAXException e1){
										if( Logger.isLoggable("SmsRestore", Log.ERROR)) {
											Logger.e("SmsRestore", "Exception while parsing " + sb.toString(), e);
										}
									}
							}
						}
					}
					if(index2 == -1)
					{
						index1 = -1;
						index2 = -1;
					}
					else {
						index2 += 1;  // move to a character ahead of current end in case of a multi-end
						index1  = s.indexOf("<SMS>", index2);
						index2  = s.indexOf("</SMS>", index2);
					}
				}
			}
		}catch (Exception e) {
			// Any other failure ends the restore of this file early and is only logged.
			if( Logger.isLoggable("SmsRestore", Log.ERROR)) {
				Logger.e("SmsRestore", "persistDataInDevice()", e);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// closing failures are ignored
				}
			}
		}
		Logger.d("SmsRestore", "Finish parsing SMS data");
		
	}

	@Override
	void prepareCountCommand(RestoreCountCommand cmd) {
		cmd.putField(RestoreCountCommand.Keys.m.toString(), "1");
	}
	
	private int mapFolderType( int folder) {
		// Values 2, 3 and 4 are kept as they are; 1 and any other value become 1.
		switch(folder) {
		case 2:  // SENT messages
			return 2;
		case 3:  // draft messages
			return 3;
		case 4: // outbox messages
			return 4;
		case 1: // inbox messages
		default: // default is inbox messages
			return 1;
		}
	}

}
