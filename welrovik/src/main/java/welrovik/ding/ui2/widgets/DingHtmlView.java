package welrovik.ding.ui2.widgets;

import welrovik.util.PlatformUtils;
import welrovik.util.UnicodeConverter;

import java.io.StringBufferInputStream;
import java.util.Date;

import netscape.application.KeyEvent;
import netscape.application.MouseEvent;
import netscape.application.Range;
import netscape.application.Target;
import netscape.application.TextView;

/**
 *  Interface applications should use to talk to all views that might
 *  contain Ding HTML text, message separators, clickable links, et al.
 *
 *  Supports the following commands:
 *<pre>
 *AddWhodp	- Send performCommand("AddWhodp", whodpURLString) to notify client of user info.
 *Reply		- Send performCommand("Reply", null) to the target (happens on action key + R).
 *Send		- Send performCommand("Send", null) to the target (happens on action key + S).
 *Cancel	- Send performCommand("Cancel", null) to the target (happens on ESC).
 *</pre>
 */
public class DingHtmlView extends TextView
{
	public static final String REPLY_TAG = "<reply";
	public static final String END_REPLY_TAG = "</reply>";
	public static final String BREAK_TAG = "<br>";
	
	public static final String HTML_TAG = "<HTML>";
	public static final String END_HTML_TAG = "</HTML>";
	public static final String LOWER_HTML_TAG = "<html>";
	public static final String LOWER_END_HTML_TAG = "</html>";

	public static final String NAME_ATTR = "NAME";
	public static final String DATE_ATTR = "DATE";
	public static final String TIME_ATTR = "TIME";
	public static final String UTC_ATTR = "UTC";
		
	public static final String REPLY_CMD = "Reply";
	public static final String SEND_CMD = "Send";
	public static final String CANCEL_CMD = "Cancel";
	public static final String ADD_WHODP_CMD = "AddWhodp";
	
	public static final int ESCAPE = 27;
			
	private String _origHtml = "";
	private String _origText = "";
	private Range _lastMessageRange;
	
	private Target target;
	private static UnicodeConverter _unicode =  UnicodeConverter.HTML_CONVERTER;	
	
	public DingHtmlView(int xx, int yy, int width, int height)
	{
		super(xx, yy, width, height);
		htmlParsingRules().
			setClassNameForMarker("welrovik.ding.ui2.widgets.DingHtmlViewReply", "REPLY");
	}

	public Target target()
	{
		return(target);
	}

	public void setTarget(Target target)
	{
		this.target = target;
	}
	
   public void keyDown(KeyEvent event)
	{	
      char c = PlatformUtils.getActionChar(event);      
      
      if (c > 0 && (c == 's' || c == 'S'))
      {
         if (target != null)
         {
            target.performCommand(SEND_CMD, null);
            return;
         }
      }
      else if (c > 0 && (c == 'r' || c == 'R'))
      {
         if (target != null)
         {
            target.performCommand(REPLY_CMD, null);
            return;
         }
      }
      else if (event.key == ESCAPE)
      {
         if (target != null)
         {
            target.performCommand(CANCEL_CMD, null);
            return;
         }
      }
		else if (filter() != null)
		{
			super.keyDown(event);
			return;
		}
		else if (((DingTextFilter) UnicodeTextFilter.defaultFilter).acceptsEvent(this, event, null))
		{
			super.keyDown(event);
			return;
		}
	}

	
	private void _staticDependency()
	{
		// Dummy routine to drag in custom marker class.
		new DingHtmlViewReply();
	}
	
	public void moveInsertionPointToEnd()
	{
		selectRange(new Range(length(), 0));
	}
	
	public void selectEntireBuffer()
	{
		selectRange(new Range(0, length()));
	}
	
	// Replaces every occurrence of c in str with substitute.
	private static String _substitute(String str, char c, String substitute)
	{
		int i = 0;
		while ((i = str.indexOf(c, i)) != -1)
		{
			str = str.substring(0, i) +
				substitute +
				str.substring(i + 1, str.length());
			i++;
		}
		
		return(str);
	}
	
	private static int _nextUrlPrefix(String str, int i)
	{
		int bestIndex = 1000000000;
		
		int idx;

		idx = str.indexOf("gopher://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("GOPHER://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("tn3270://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("TN3270://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("telnet://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("TELNET://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("ftp://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("FTP://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("news://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("NEWS://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("https://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("HTTPS://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("http://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;
		idx = str.indexOf("HTTP://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;  
		idx = str.indexOf("whodp://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;    
		idx = str.indexOf("WHODP://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx;  
		idx = str.indexOf("WhoDP://", i);
		if (idx != -1 && idx < bestIndex) bestIndex = idx; 
		    	      		
		if (bestIndex == 1000000000) bestIndex = -1;
		return(bestIndex);
	}
	
	private static String _expandURLs(String result)
	{
		int start = 0;
		int i = 0;

		while ((i = _nextUrlPrefix(result, start)) != -1)
		{
			// We have a URL prefix.		
			int tmpi = i;
			while (tmpi < result.length() &&
				Character.isWhitespace(result.charAt(tmpi)) == false)
			{
				// Stop at an escaped '>' (&#62;) produced by _substitute
				if (((tmpi+4) < result.length()) &&
					(result.charAt(tmpi) == '&') &&
					(result.charAt(tmpi+1) == '#') &&
					(result.charAt(tmpi+2) == '6') &&
					(result.charAt(tmpi+3) == '2') &&
					(result.charAt(tmpi+4) == ';'))
				{
					break;
				}
				tmpi++;
			}
			
			// Let's not include trailing . ? , or !
			boolean skipping = true;

			while (skipping)
			{
				if (result.charAt(tmpi-1) != '.' &&
					result.charAt(tmpi-1) != '?'  &&
					result.charAt(tmpi-1) != ','  &&
					result.charAt(tmpi-1) != '!' )
				{
					skipping = false;
				}
				else
				{
					tmpi--;
				}
			}
			
			// The markup added around the URL is 15 characters long,
			// plus the URL itself twice.
			result = result.substring(0, i) +
				"<a href=\"" +
				result.substring(i, tmpi) +
				"\">" +
				result.substring(i, tmpi) +
				"</a>" +
				result.substring(tmpi, result.length());
			
			start = i+(2*(tmpi-i)+15);	// continue searching after the inserted link
		}

		return(result);
	}
			
	public static String textToHtml(String text)
	{
		String result = text;

		// Escape the HTML special characters first.
		result = _substitute(result, '&', "&#38;");
		result = _substitute(result, '<', "&#60;");
		result = _substitute(result, '>', "&#62;");

		// Turn URLs into links.
		result = _expandURLs(result);
		
		// Now do the <br> thing.
		result = _substitute(result, '\n', BREAK_TAG);
			
		return (_unicode.encode(result));
	}

	/**
	* Retrieve the current string within the text window.
	*/
	public String string()
	{
		String text = super.string();
		
		// First shortcut the common case, nothing has really changed.
		if (_origText.equals(text))
		{
			return(_origHtml);
		}
		
		String htmlResult = "";
		
		// Next see if we have an obvious append-only scenario.
		// Since we are based on _origText we'll preserve hand-crafted
		// HTML inside of <html> ... </html> tags.
		if (text.startsWith(_origText))
		{
			htmlResult += _origHtml;
			text = text.substring(_origText.length(), text.length());
		}
				
		while (text.length() != 0)
		{
			//
			// Let's look for hand-crafted HTML
			//
			int textIndex, htmlIndex;
			if (text.startsWith(LOWER_HTML_TAG) ||
				text.startsWith(HTML_TAG))
			{
				if ((htmlIndex = text.indexOf(LOWER_END_HTML_TAG)) != -1 ||
					 (htmlIndex = text.indexOf(END_HTML_TAG)) != -1)
				{
					htmlResult +=
						text.substring(LOWER_HTML_TAG.length(), htmlIndex);
					
					text = text.substring(htmlIndex + END_HTML_TAG.length(),
						text.length());
						
					continue;
				}
			}
			
			// Vanilla text.  Look for one of <html> or <HTML> tags,
			// then convert the text before it through textToHtml.
			textIndex = text.indexOf(LOWER_HTML_TAG);
			htmlIndex = text.indexOf(HTML_TAG);
			if (textIndex <= 0)
				textIndex = htmlIndex;
			else if (htmlIndex <= 0)
				textIndex = textIndex;
			else if (textIndex < htmlIndex)
				textIndex = textIndex;
			else
				textIndex = htmlIndex;
				
			if (textIndex <= 0)
				textIndex = text.length();
			
			htmlResult += textToHtml(text.substring(0, textIndex));
			text = text.substring(textIndex, text.length());
		}

		return(htmlResult);
	}
		
	public void setString(String html)
	{
		if (html == null)
			html = "";
		_origHtml = html;
		StringBufferInputStream sb = new StringBufferInputStream(_unicode.encode(html));
		Range r = new Range(0, length());
		try 
		{
			DingHtmlViewReply.setLastDate(0);
			  importHTMLInRange(sb, r, null); 
		}
		catch (Exception e) 
		{
			  // Fall back to plain text if the HTML can't be imported.
			  super.setString(html);
		}
		_origText = super.string();
	}
		
	/** 
	 * @return Returns the Range of the appended text in the view.
	 *         The text may have been reworked by the HTML parser,
	 *         so the length is that of the resulting text, not of
	 *         what you passed in.
	 */
	public Range appendString(String html)
	{
		if (html == null)
			html = "";
		
		StringBufferInputStream sb = new StringBufferInputStream(_unicode.encode(html));
		
		int off = length();
		Range r = new Range(off, 0);
		try 
		{
			DingHtmlViewReply.setLastDate(0);
			importHTMLInRange(sb, r, null);
		}
		catch (Exception e) 
		{
			// Fall back to plain text if the HTML can't be imported.
			return(super.appendString(html));
		}
		
		int end = length();
		Range retRange = new Range(off, end-off);
		_origText = super.string();
		_origHtml += html;
		return(retRange);
	}
	
	public void setReply(Date date, String nick, String html)
	{
		String reply_tagend = END_REPLY_TAG+BREAK_TAG;		
		Date now = new Date();

		if (html == null)
			html = "";
		
    int tagend = html.lastIndexOf(reply_tagend);	
    String myhtml, appendhtml;
    if (tagend == -1)
    {
    	myhtml = "";
       appendhtml = html;
    }
   	else
   	{
     	int tagended = tagend+reply_tagend.length();
       myhtml = html.substring(0, tagended);
       appendhtml = html.substring(tagended, html.length());
    }

 		setString(myhtml);
		int off = length();
		
		String replybuf = "";
		replybuf += REPLY_TAG+" ";
		replybuf += UTC_ATTR+"=\""+date.getTime()+"\" ";
		replybuf += NAME_ATTR+"=\""+_attributeValue(nick)+"\"";
		replybuf += ">"+appendhtml+reply_tagend;
		appendString(replybuf);
		
		int end = length();
		
		_lastMessageRange = new Range(off, end - off);
	}
	
	public Range getLastMessageRange()
	{
		return(_lastMessageRange);
	}

	// Escapes the characters that are special inside a quoted attribute value.
	private static String _attributeValue(String value)
	{
		if (value == null)
			return(value);
		value = _substitute(value, '&', "&#38;");
		value = _substitute(value, '<', "&#60;");
		value = _substitute(value, '>', "&#62;");
		value = _substitute(value, '"', "&#34;");
		return(value);
	}
		
	/**
	 * Handles clicks on links: whodp:// links are passed to the target
	 * as AddWhodp, all other links are handed to _DingHtmlViewURLThrower.
	 */
   public boolean mouseDown(MouseEvent event)
   {
   	 int clickIndex = indexForPoint(event.x, event.y);
   	 if (clickIndex == -1)
   	 	return(super.mouseDown(event));
   	 	
    Object object = attributesAtIndex(clickIndex).get("LinkKey");
    if (object == null)
       return super.mouseDown(event);
    else
   	    {
			String myurl = (String)object; 
			
			// The link comes back with & escaped as &#38;, so reduce it to &.
			int i = 0;
			while ((i = myurl.indexOf("&#38;", i)) != -1)
			{
				myurl = myurl.substring(0, i+1) + myurl.substring(i+5);
			}
					
			   	 	
			if (myurl.length() >= 8 &&
				myurl.substring(0, 8).toLowerCase().equals("whodp://"))
			{
				if (target != null)
				{
					target.performCommand(ADD_WHODP_CMD, myurl);
				}
				return false;
			}
			else
			{
				new _DingHtmlViewURLThrower(myurl).throwURL();
				return false;
			}
		}
	}	
}
