package welrovik.ding.chat;

import welrovik.ding.whodp.entities.VizCard;

import com.objectspace.jgl.Array;

/**
A block of text from a chat participant.
*/
public class
ChatLine

{

static final String
	EMOTE_PREFACE = ":";
	
static final String
	GLUTINATIVE_EMOTE_PREFACE = ";";


public static final int
	
	MESSAGE				= 0,
	EMOTE				= 1,
	GLUTINATIVE_EMOTE	= 2
;


/**
Break the given <code>text</code> into a sequence of
chat lines.

@param conversant The user who generated the <code>text</code>.
@param text A <code>String</code> description of some chatter.
@return An <code>Array</code> of <code>ChatLine</code>s.
*/
public static Array
linesFromText(
	VizCard	conversant,
	String	text	)
{
	Array	lines	= new Array();
	
	if ( text == null )
		return lines;
		
	for ( int	i = 0, n = text.length(); i < n; )
	{
		ChatLineInfo	line	= _nextlineInfo( text, i );
		
		lines.add( new ChatLine( conversant, line.type,
						text.substring( line.begin, line.end ) ) );
	
		i = line.end + 1;
	}

	return lines;
}


private static ChatLineInfo
_nextlineInfo(
	String	s,
	int		i )
{
	// Initialize to null text line type.
	int	type = MESSAGE;
	
	// Invariants.
	int		max	= s.length();

	// Find the newline.
	int				end	= s.indexOf( '\n', i );
	
	if ( end < i || end > max )
		end = max;

	// Check for an emotive line.
	if ( i <= end )
	{
		if ( s.regionMatches(
					true, i, EMOTE_PREFACE, 0, EMOTE_PREFACE.length() ) )
		{
			type = EMOTE;
			i += EMOTE_PREFACE.length();
		}
		else
		if ( s.regionMatches(
					true, i, GLUTINATIVE_EMOTE_PREFACE, 0,
					GLUTINATIVE_EMOTE_PREFACE.length() ) )
		{
			type = GLUTINATIVE_EMOTE;
			i += GLUTINATIVE_EMOTE_PREFACE.length();
		}
	
	}

	// Remove leading whitespaces, say spaces or tabs
	// found after any emote prefaces.
	for ( char	ch;
			i < end && ((ch = s.charAt( i )) == ' ' || ch == '\t');
			i++ );
	
	// Create the chat line.
	return new ChatLineInfo( type, i, end );
}


private
ChatLine(
	VizCard	conversant,
	int		type,
	String	lineText )
{
	setOrigin( conversant );
	_setLineText( lineText );
	setLineType( type );
}


/**
Render this <code>ChatLine</code> to a <code>String</code>.
*/
public String
toString()
{
	return
		getLineType() == ChatLine.MESSAGE ?
					getNickname() + ": " + getLineText() :
					getNickname() + getLineText() ;
}


/**
Return the local name of the originator, or null if there is none.
*/
public String
getNickname()
{
	return _origin == null ? null : _origin.getLocalName();
}


/**
Inform caller as to whether this <code>ChatLine</code> is a message
generated from user input or it is of a different sort.

@return <code>false</code> if the line type is <code>EMOTE</code>,
<code>GLUTINATIVE_EMOTE</code> or any non-text type; <code>true</code> otherwise.
*/
public boolean
isMessageLine()
{
	return getLineType() == MESSAGE ? true : false ;
}


/**
Set the line type; unknown types are treated as <code>MESSAGE</code>.

@see getLineType
@see MESSAGE
@see EMOTE
@see GLUTINATIVE_EMOTE
*/
public void
setLineType(
	int	type )
{
	if ( type < MESSAGE || type > GLUTINATIVE_EMOTE )
		type = MESSAGE;
		
	_lineType = type;
}


public int
getLineType()
{
	return _lineType;
}


/**
Set the originator of this chat utterance.
*/
public void
setOrigin(
	VizCard	sender )
{
	_origin = sender;
}


/**
Return the originator's identifying card.
*/
public VizCard
getOrigin()
{
	return _origin;
}


private synchronized void
_setLineText(
	String	text )
{
	_lineText = text == null ? "" : text ;
}


/**
Return the input block as a single newline-terminated <code>String</code>,
with the <code>EMOTE_PREFACE</code> or <code>GLUTINATIVE_EMOTE_PREFACE</code>
set before the text on emote lines.
*/
public String
getText()
{
	String	description	= null;

	switch ( getLineType() )
	{
		case EMOTE :
			description	= EMOTE_PREFACE + getLineText() + '\n';
			break;

		case GLUTINATIVE_EMOTE :
			description = GLUTINATIVE_EMOTE_PREFACE + getLineText() + '\n';
			break;

		default :
			description = getLineText() + '\n';
	}
	
	return description;	
}


/**
Return the line's text as a single <code>String</code>,
preceded by a space for <code>EMOTE</code> lines.
Use <code>getText()</code> to have the line text prefaced with the
type indicator prefix and terminated with a newline.
*/
public String
getLineText()
{
	if ( getLineType() == EMOTE )
		return " " + _lineText;
	return _lineText;
}


private String		_lineText	= "";

private VizCard		_origin;

private int			_lineType	= MESSAGE;

}


final class
ChatLineInfo

{

final int

	/** The line type; usually one of ChatLine.MESSAGE, ChatLine.EMOTE,
	* ChatLine.GLUTINATIVE_EMOTE.*/
	type,
	/** Begin of text line. */
	begin,
	/** End of text line; one past the last char. */
	end

;


ChatLineInfo(
	int	type,
	int	begin,
	int	end )
{
	this.type	= type;
	this.begin	= begin;
	this.end	= end;
}

}
