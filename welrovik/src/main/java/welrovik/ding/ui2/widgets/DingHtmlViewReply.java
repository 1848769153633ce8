package welrovik.ding.ui2.widgets;

import welrovik.util.UnicodeConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import netscape.application.Font;
import netscape.application.TextParagraphFormat;
import netscape.application.TextView;
import netscape.application.TextViewHTMLContainer;
import netscape.util.Enumeration;
import netscape.util.Hashtable;

public class DingHtmlViewReply extends TextViewHTMLContainer
{
  static final int LEFT_MARGIN = 10; 
  static final int LEFT_INDENT = 0;
  private int ifc11Workaround = 0;	
  
	private static long _lastDate;
  private static UnicodeConverter _unicode =  UnicodeConverter.HTML_CONVERTER;		

	static private DateFormat _sameDayFormatter = new SimpleDateFormat("'At 'h:mma ");
	static private DateFormat _sameYearFormatter = new SimpleDateFormat("'On 'MMMM d' at 'h:mma ");
	static private DateFormat _normalDateFormatter = new SimpleDateFormat("'On 'MMMM d, yyyy' at 'h:mma ");
		
	static
	{
		Calendar cal = Calendar.getInstance();
		_sameDayFormatter.setCalendar(cal);
		_sameYearFormatter.setCalendar(cal);
		_normalDateFormatter.setCalendar(cal);
	}
	
	static public void setLastDate(long when)
	{
		_lastDate = when;
	}

  public String prefix(Hashtable a, char c)
  {
  	 StringBuffer buf = new StringBuffer();

  	 // Start on a new line unless already at one.
    String myPrefix = (c!='\n' && c!='\u0000') ? "\n" : "" ;
    buf.append(myPrefix);

    Hashtable h = attributes();
    
    String utcdate = (String)h.get(DingHtmlView.UTC_ATTR);
    String datetxt = null;
    String timetxt = null;
    DateFormat formatter;
    
    if (utcdate != null)
    {
    	try
    	{
    		long dateLong = Long.parseLong(utcdate);
    		
    		Date date = new Date(dateLong);
    		Date now = new Date();
		    Calendar nowCal = Calendar.getInstance();
		    nowCal.setTime(now);
		    Calendar dateCal = Calendar.getInstance();
		    dateCal.setTime(date);
		    
			formatter = _normalDateFormatter;	
			
			if (nowCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR))
			{
				formatter = _sameYearFormatter;
				if (nowCal.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR))
					formatter = _sameDayFormatter;
			}
			
			if (dateLong < _lastDate)
			{
				// Keep _lastDate increasing.
				dateLong = _lastDate + 61000;
			}
			_lastDate = dateLong;
				    		    			    		
		    datetxt = formatter.format(date);
		    buf.append(datetxt);
    	}
    	catch (NumberFormatException nfe)
    	{
    		utcdate = null;
    	}
    }

    String name1 = (String)h.get(DingHtmlView.NAME_ATTR);
    name1 = _unicode.decode(name1);
    if (name1 != null)
    {
      buf.append(name1);
      buf.append(" said");
    }
    if (datetxt != null || timetxt != null || name1 != null)
    {
      buf.append(":\n");
    }

		return(buf.toString());
  }

  public String suffix(Hashtable a, char c)
  {
  	if (c != '\n')
	  return("\n");
	else
	  return("");
  }

  public Hashtable attributesForPrefix(Hashtable ppa,
      Hashtable pca, TextView tv)
  {
    Hashtable ca = new Hashtable();
    
    Font f = Font.defaultFont();

	// Only every other call sets a bold font.
	if ((ifc11Workaround++ & 0x1) == 0)
	{
		Font font = new Font(f.family(), 1 /* bold */, f.size());
		ca.put("FontKey", font);		
	}

    return(ca);
  }
  
  public Hashtable attributesForContents(Hashtable ppa,
      Hashtable pca, TextView tv)
  {
  	// Copy the given attributes and adjust only the paragraph margins.
    Hashtable ca = new Hashtable();
    Font font = Font.defaultFont();
          
    if (pca != null && pca.count() > 0)
    {
	    ca = new Hashtable();
	    Enumeration hi = pca.keys();
	    while(hi.hasMoreElements())
	    {
	    	Object key = hi.nextElement();
	      ca.put(key, pca.get(key));
	    }
    }
    
    TextParagraphFormat para = (TextParagraphFormat)ca.get("ParagraphFormatKey");
    if (para == null)
    	para = new TextParagraphFormat();
	else
	    para = (TextParagraphFormat)para.clone();
	    
    para.setLeftMargin(LEFT_MARGIN);
	  para.setLeftIndent(LEFT_INDENT);
	  ca.put("ParagraphFormatKey", para);

    return(ca);
  }
}
