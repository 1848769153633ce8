package welrovik.util;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.ArrayIterator;
import com.objectspace.jgl.Container;
import com.objectspace.jgl.ForwardIterator;
import com.objectspace.jgl.InputIterator;
import com.objectspace.jgl.Pair;
import com.objectspace.jgl.UnaryFunction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringBufferInputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A Phrame manages a set of slots.
 *
 * Each slot consists of an optional String key which is used to identify
 * the slot to clients, and a value object.
 * Values can be of the following types: Boolean, Integer, Float, String, Symbol,
 * OID, embedded Phrame, or Identified objects (written out as their OID).
 * Containers are converted to embedded Phrames when set.
 *
 * When writing (converting to string):
 *    Surround with curly brackets
 *    Key and colon adjacent to value. name:4
 *    Between all values is a blank (or a new indented line when pretty-printing).
 *
 * When reading (parsing):
 *    A word followed by a ':' is the key of the value that follows.
 *    A word starting with a digit or '-' is an Integer, or a Float if it contains a period.
 *    A word starting with '#' is an OID, passed through swizzleFunction.
 *    true, false and null are read as such, any other word is a Symbol.
 *    Quoted text is a String.
 */
public class Phrame {
    public static final int SETTER_FAILED = -1;
    protected static final char
        PHRAME_OPEN_DELIMITER_CHAR   = '{',
        PHRAME_CLOSE_DELIMITER_CHAR  = '}',
        SLOT_VALUE_DELIMITER_CHAR    = ':',
        SLOT_DELIMITER_CHAR          = ' ',
        STRING_DELIMITER_CHAR        = '"',
        PERIOD_CHAR                  = '.',
        MINUS_CHAR                   = '-',
        UNDERSCORE_CHAR              = '_';
    protected static final String
        TRUE_STRING                 = new Boolean(true).toString(),
        FALSE_STRING                = new Boolean(false).toString(),
        NULL_STRING                 = "null";
    private static final String
        CONTAINER_CLASS_NAME        = "com.objectspace.jgl.Container",
        SEQUENCE_CLASS_NAME         = "com.objectspace.jgl.Sequence",
        SET_CLASS_NAME              = "com.objectspace.jgl.Set",
        ARRAY_CLASS_NAME            = "com.objectspace.jgl.Array",
        ORDEREDSET_CLASS_NAME       = "com.objectspace.jgl.OrderedSet",
        PHRAME_CLASS_NAME           = "welrovik.util.Phrame";
        
    public Array _slots;
    
    public static UnaryFunction swizzleFunction = new IdentityFunction();
    
    private boolean
        _isAssociative  = false;
        
    private static UnicodeConverter _unicode = UnicodeConverter.HTML_CONVERTER;
    
/*
 * Constructors
 */

    public Phrame() {
        _slots = new Array();
    }
    
    public Phrame(Container cont) {
        this();
        ForwardIterator it = cont.start();
        while(!it.atEnd()){
            set(((InputIterator)it).get());
            it.advance();
        }
    }

    public Phrame(Dictionary dict) {
        this();
        if (dict == null) return;
        Enumeration      keys = dict.keys();
        while (keys.hasMoreElements()) {
            Object   key = keys.nextElement();
            if (key instanceof String) {
                set((String)key, dict.get(key));
            }
        }
    }

    /**
     * Initialize the new Phrame with the provided value.
     *
     * @param value The object to place in the singleton slot
     */
    public Phrame(Object value) {
        this();
        set(value);
    }

    /**
     * Initialize the new Phrame with two anonymous slots.
     *
     * @param key   The object to place in the first slot
     * @param value The object to place in the second slot
     */
    public Phrame(Object key, Object value) {
        this();
        set(key);
        set(value);
    }

    public Phrame(String str) {
        this();
        try {
            parseStream(new StringBufferInputStream(str), null);
        } catch (IOException e) {
            clear();
            if (Debug.on)
                Debug.println("Phrame(String) constructor caught exception thrown by parseStream: " + e.getMessage());
        }
    }

    public Phrame(InputStream inStream) throws IOException {
        this();
        parseStream(inStream, null);
    }
    
    /*
     * Simply use an existing StreamTokenizer
     */
    private Phrame(StreamTokenizer strmTkzr) throws IOException {
        this();
        parseStream(null, strmTkzr);
    }
    
/*
 * Public Methods
 */

        /**
         * Return whether or not this phrame has been used as an associative
         * array.
         *
         * @return      boolean indication of previous associative access
         */
    public boolean isAssociative() {
        return _isAssociative;
    }

        /**
         * clone this into a new object which duplicates the content of
         * the array.
         *
         * @return      new Phrame with same contents
         */
    public Object clone() {
        Phrame result = new Phrame();
        
        result._isAssociative = this._isAssociative;
        result._slots = (Array)this._slots.clone();
        for (int i = 0; i < result._slots.size(); i++) {
            Object slot = result._slots.at(i);
            if (slot instanceof Pair) {
                result._slots.put(i, new Pair(((Pair)slot).first, ((Pair)slot).second));
            }
        }
        
        return result;
    }
    /*
     * Sets an anonymous value in the next slot
     *
     * Return the slotIndex if it worked.
     */
    public int set(Object newValue) {
        int result = SETTER_FAILED;
        
        if (!_checkValueType(newValue)) {
            result = SETTER_FAILED;
        } else {
            result = _slots.size();
            if (newValue instanceof Container) {
                newValue = new Phrame((Container)newValue);
            }
            
            _slots.add(newValue);
        }
        
        return result;
    }

        /**
         * set the slot identified by the key (symbol.toString())
         * just like an associative array (it is one).
         *
         * @param key     name of slot to set
         * @param newValue  value to set slot to
         * @return      index of slot we set, or SETTER_FAILED
         */
    public int set(String key, Object newValue) {
        int result = SETTER_FAILED;

        if (!(key instanceof String) || !(_checkValueType(newValue))) return result;

        if (newValue instanceof Container) {
            newValue = new Phrame((Container)newValue);
        }
        for (int i=0; i<_slots.size(); i++) {
            Object nextSlot = _slots.at(i);
            
            if (nextSlot instanceof Pair &&
                key.equals(((Pair)nextSlot).first)) {
                result = i;
                ((Pair)nextSlot).second = newValue;
                break;
            }
        }
        if (result == SETTER_FAILED) {
            result = _slots.size();
            _slots.add(new Pair(key, newValue));
            this._isAssociative = true;
        }
        
        return result;
    }
    
        /**
         * get slot value by position
         *
         * @param index   position of value
         * @return      value at index
         */
    public Object get(int index) {
        Object result = null;
        
        try {
            result = _slots.at(index);
        } catch (IndexOutOfBoundsException e) {
            result = null;
        }
        if (result instanceof Pair) {
            result = ((Pair)result).second;
        }
        
        return result;
    }

        /**
         * get slot value by name
         *
         * @param key   name of slot to get
         * @return      value of slot, or null if none
         */
    public Object get(String key) {
        Object result = null;
        
        if (!(key instanceof String)) return result;
        
        for (int i=0; i<_slots.size(); i++) {
            Object nextSlot = _slots.at(i);
            
            if (nextSlot instanceof Pair &&
                key.equals(((Pair)nextSlot).first)) {
                return ((Pair)nextSlot).second;
            }
        }
        
        return result;
    }

        /**
         * Remove the slot value by position
         *
         * @param index   position of value
         * @return      value at index, or null if none
         */
    public Object remove(int index) {
        Object result = null;
        
        try {
            result = _slots.at(index);
            _slots.remove(index);
        } catch (IndexOutOfBoundsException e) {
            result = null;
        }
        if (result instanceof Pair) {
            result = ((Pair)result).second;
        }
        
        return result;
    }

        /**
         * Remove the slot value by name
         *
         * @param key   name of slot to remove
         * @return      value of removed slot, or null if none
         */
    public Object remove(String key) {
        Object result = null;
        ArrayIterator it = _slots.begin();
        
        if (!(key instanceof String)) return result;
        
        while (!it.atEnd()) {
            Object nextSlot = it.get();
            if (nextSlot instanceof Pair &&
                key.equals(((Pair)nextSlot).first)) {
                result = ((Pair)nextSlot).second;
                _slots.remove(it);
                break;
            }
            it.advance();
        }
        return result;
    }
    
    /*
     * path is Vector of symbols/strings (for now), with path.elementAt(path.size()-1)
     * as the actual name (symbol) for the value that is stored in actual map at its parent.
     */
    public boolean setAtPath(Vector path, Object value) {
        String pathTail = null;
        Object macroPhrame = null;
        Vector searchPath = (Vector)(path.clone());
        int searchPathTailIndex = searchPath.size()-1;
        boolean result = false;
        
        try {
            pathTail = (String)path.elementAt(searchPathTailIndex);
            searchPath.removeElementAt(searchPathTailIndex);
        } catch (ArrayIndexOutOfBoundsException e) {
            pathTail = null;
        }
        
        macroPhrame = locate(searchPath, true);
        
        if (macroPhrame instanceof Phrame) {
            result = ((Phrame)macroPhrame).set(pathTail, value) != SETTER_FAILED;
        }
        
        return result;
    }
    
    /**
     * Returns the value found at path, or null if there is none.
     **/
    public Object getAtPath(Vector path) {
        return locate(path, false);
    }
    
    /**
     * Follows path through nested Phrames. If force is set, missing
     * elements of the path are created as empty Phrames.
     **/
    public Object locate(Vector path, boolean force) {
        Object pathValue = null;
        Object macroPhrame = null;
        Vector searchPath = (path==null)? null : (Vector)(path.clone());
        String pathHead = null;
        boolean searchPathIsEmpty = (searchPath == null || searchPath.size() == 0);
        
        if (searchPathIsEmpty) {
            return this;
        }
        
        try {
            pathHead = (String)searchPath.elementAt(0);
            searchPath.removeElementAt(0);
        } catch (ArrayIndexOutOfBoundsException e) {
            pathHead = null;
        }
        
        pathValue = get(pathHead);
        
        if (force && pathValue == null) {
            pathValue = new Phrame();
            set(pathHead, pathValue);
        }
        
        if (searchPath.isEmpty()) {
            return pathValue;
        } else if (pathValue instanceof Phrame) {
            macroPhrame = pathValue;
        } else {
            return null;
        }
        
        return ((Phrame)macroPhrame).locate(searchPath, force);
    }
    
    public boolean keyIsPresent(String containsKey) {
        ArrayIterator it = _slots.begin();
        boolean result = false;
        
        if (!(containsKey instanceof String)) return result;
        
        while (!it.atEnd()) {
            Object nextSlot = it.get();
            if (nextSlot instanceof Pair &&
                containsKey.equals(((Pair)nextSlot).first)) {
                return true;
            }
            it.advance();
        }
        return result;
    }
    
    public void merge (Phrame src) {
        ArrayIterator it = src._slots.begin();
        while(!it.atEnd()) {
            Object slotValue = null;
            Object nextMergeValue = null;
            int setResult = SETTER_FAILED;
            
            slotValue = it.get();
            
            if (slotValue instanceof Pair) {
                nextMergeValue = ((Pair)slotValue).second;
                if (nextMergeValue instanceof Phrame) {
                    Object ourValue = null;
                    ourValue = this.get((String)((Pair)slotValue).first);
                    if (ourValue != null && ourValue instanceof Phrame) {
                        ((Phrame)ourValue).merge((Phrame)nextMergeValue);
                        setResult = -2;
                    } else { // overwrite
                        setResult = this.set((String)((Pair)slotValue).first, nextMergeValue);
                    }
                } else { // overwrite
                    setResult = this.set((String)((Pair)slotValue).first, nextMergeValue);
                }
            } else { // no name, so can't merge
                setResult = this.set(slotValue);
            }
            if (setResult == SETTER_FAILED && Debug.on)
                Debug.debugln("### ERROR: Phrame.merge -- set failed for " + slotValue);
            it.advance();
        }
    }

        /**
         * Write out to ByteArrayOutputStream then return result.
         * @return      resulting string.
         */
    public String toString() {
        ByteArrayOutputStream byteArrStrm = null;
        
        try {
            byteArrStrm = new ByteArrayOutputStream();
            writeStream(byteArrStrm, 0);
            return byteArrStrm.toString();
        } catch (IOException e) {
        }
        
        return null;
    }
    
    public void writeToStream(OutputStream outStream) throws IOException {
        writeStream(outStream, 0);
    }
    
    public void writeToStreamPretty(OutputStream outStream) throws IOException {
        writeStream(outStream, 1);
    }
    
        /**
         * clear Phrame
         */
    public void clear() {
        _slots.clear();
    }

        /**
         * @return      length of Phrame
         */
    public int length() {
        return _slots.size();
    }

    private static boolean _checkValueType(Object value) {
        boolean result = false;
        
        if (value == null ||
            value instanceof Boolean ||
            value instanceof Integer ||
            value instanceof Float ||
            value instanceof String ||
            value instanceof Symbol ||
            value instanceof OID ||
            value instanceof Phrame ||
            value instanceof Container ||
            value instanceof Identified) {
            result = true;
        }
        
        return result;
    }
    
    protected void writeStream(OutputStream outStream, int indentLevel) throws IOException {
        ArrayIterator it = _slots.begin();
        boolean firstElement = true;
        PrintWriter out = new PrintWriter(outStream);
        
        String indentTab = "\r\n";
        if (indentLevel > 0) {
            int counter = indentLevel;
            while (counter > 0) {
                indentTab += "    ";
                counter--;
            }
        }
        
        out.print(PHRAME_OPEN_DELIMITER_CHAR);
        
        while (!it.atEnd()) {
            if (indentLevel > 0) {
                out.print(indentTab);
            } else {
                if (!firstElement) {
                    out.print(SLOT_DELIMITER_CHAR);
                } else {
                    firstElement = false;
                }
            }
            Object nextSlot = it.get();
            if (nextSlot instanceof Pair) {
                Object nextKey = ((Pair)nextSlot).first;
                if (nextKey instanceof String) {
                    out.print((String)nextKey);
                    out.print(SLOT_VALUE_DELIMITER_CHAR);
                }
                nextSlot = ((Pair)nextSlot).second;
            }
            
            if (nextSlot == null) {
                out.print(NULL_STRING);
            } else if (nextSlot instanceof Boolean ||
                    nextSlot instanceof Integer ||
                    nextSlot instanceof Symbol ||
                    nextSlot instanceof OID) {
                out.print(nextSlot.toString());
            } else if (nextSlot instanceof Float) {
                String floatStr = ((Float)nextSlot).toString();
                out.print(floatStr);
                if (floatStr.indexOf(PERIOD_CHAR) < 0) {
                    out.print(PERIOD_CHAR);
                }
            } else if (nextSlot instanceof String) {
                StringBuffer buffer = new StringBuffer((String)nextSlot);
                try {
                    for (int i = buffer.length()-1; i >= 0; i--) {
                        char c = buffer.charAt(i);
                        if (c == '\\' || c == '\"') {
                            buffer.insert(i, '\\');
                        } else if (c == '\r') {
                            buffer.setCharAt(i,'n');
                            buffer.insert(i, '\\');
                        } else if (c == '\n') {
                            if (i > 0 && buffer.charAt(i-1) == '\r') {
                                buffer.setCharAt(i-1, '\\');
                                buffer.setCharAt(i, 'n');
                                i--;
                            } else {
                                buffer.setCharAt(i, 'n');
                                buffer.insert(i, '\\');
                            }
                        } else if (c > 127 || (c == '&' && i+1 < buffer.length() && buffer.charAt(i+1) == '#')) {
                            String escapeStr = _unicode.escape(c);
                            buffer.setCharAt(i, ';');
                            buffer.insert(i, escapeStr.substring(0, escapeStr.length()-1));
                        }
                    }
                } catch (StringIndexOutOfBoundsException e) {
                }
                out.print(STRING_DELIMITER_CHAR);
                out.print(buffer.toString());
                out.print(STRING_DELIMITER_CHAR);
            } else if (nextSlot instanceof Phrame) {
                out.flush();
                ((Phrame)nextSlot).writeStream(outStream, (indentLevel==0)? 0 : indentLevel+1);
            } else if (nextSlot instanceof Identified) {
                out.print(((Identified)nextSlot).getOID().toString());
            }
            
            it.advance();
        }
        out.print(PHRAME_CLOSE_DELIMITER_CHAR);
        if (out.checkError()) {
            throw new IOException();
        }
        
    }
    
    /**
     * Create new StreamTokenizer, setting configuration, but do not install in instance
     */
    private static StreamTokenizer _newStreamTokenizer(InputStream inStream) throws IOException {
        StreamTokenizer strmTknzr = new StreamTokenizer(inStream);
        
            // Reset the syntax, then define word characters
        strmTknzr.resetSyntax();
        strmTknzr.wordChars('a','z');
        strmTknzr.wordChars('A','Z');
        strmTknzr.wordChars(160,255);
        strmTknzr.wordChars('+','+');
        strmTknzr.wordChars('/','/');
        strmTknzr.wordChars('=','=');
        strmTknzr.wordChars('%','%');
        
            // All control characters and the blank separate tokens
        strmTknzr.whitespaceChars('\u0000',' ');
        
        strmTknzr.eolIsSignificant(false);

            // Delimiters are returned as single tokens
        strmTknzr.ordinaryChar(PHRAME_OPEN_DELIMITER_CHAR);
        strmTknzr.ordinaryChar(PHRAME_CLOSE_DELIMITER_CHAR);
        strmTknzr.ordinaryChar(SLOT_VALUE_DELIMITER_CHAR);
        strmTknzr.quoteChar(STRING_DELIMITER_CHAR);
        
            // Numbers are read as words and converted while parsing
        strmTknzr.wordChars('0','9');
        strmTknzr.wordChars(MINUS_CHAR,MINUS_CHAR);
        strmTknzr.wordChars(PERIOD_CHAR,PERIOD_CHAR);
        strmTknzr.wordChars(UNDERSCORE_CHAR,UNDERSCORE_CHAR);
        strmTknzr.wordChars('#','#');
        strmTknzr.wordChars('%','%');
        
        return strmTknzr;
    }
    
    protected void parseStream(InputStream inStream, StreamTokenizer strmTkzr) throws IOException {
        Object newSlotValue = null;
        Symbol expectedSlotName = null;
        boolean valueSet = false;
        String wordSt = null;
        int currentToken = 0;
        StreamTokenizer strmTknzr = (strmTkzr != null)? strmTkzr : _newStreamTokenizer(inStream);
        
        if ((currentToken = strmTknzr.nextToken()) != PHRAME_OPEN_DELIMITER_CHAR) {
            throw new IOException("Cannot parse Phrame---no open delimiter");
        }
        while(true) {
            currentToken = strmTknzr.nextToken();
            if (currentToken == SLOT_VALUE_DELIMITER_CHAR) {
                if (newSlotValue instanceof Symbol) {
                    expectedSlotName = (Symbol)newSlotValue;
                } else if (wordSt != null) {
                    expectedSlotName = new Symbol(wordSt);
                }  else {
                    expectedSlotName = null;
                }
                newSlotValue = null;
                valueSet = false;
                continue;
            }
            if (newSlotValue != null || valueSet) {
                if (expectedSlotName != null) {
                    this.set(expectedSlotName.toString(), newSlotValue);
                } else {
                    this.set(newSlotValue);
                }
                expectedSlotName = null;
                newSlotValue = null;
                valueSet = false;
            }
            
            
            if (currentToken == StreamTokenizer.TT_EOF) {
                throw new IOException();
            } else if (currentToken == PHRAME_CLOSE_DELIMITER_CHAR) {
                return;
            } else if (currentToken == PHRAME_OPEN_DELIMITER_CHAR) {
                strmTknzr.pushBack();
                newSlotValue = new Phrame(strmTknzr);
            } else if (currentToken == STRING_DELIMITER_CHAR) {
                newSlotValue = _unicode.decode(strmTknzr.sval);
            } else if (currentToken == StreamTokenizer.TT_WORD) {
                wordSt = strmTknzr.sval;
                char firstChar = 0;
                try {
                    firstChar = wordSt.charAt(0);
                } catch (StringIndexOutOfBoundsException e) {
                    throw new IOException();
                }
                if (Character.isDigit(firstChar) || firstChar == MINUS_CHAR ) {
                    try {
                        if (wordSt.indexOf(PERIOD_CHAR) >= 0) {
                            newSlotValue = new Float(wordSt);
                        } else {
                            newSlotValue = new Integer(wordSt);
                        }
                    } catch (NumberFormatException e) {
                        throw new IOException();
                    }
                } else if (firstChar == PERIOD_CHAR) {
                    newSlotValue = new Float(wordSt);
                } else if (firstChar == OID.OID_START_CHAR) {
                    try {
                        newSlotValue = swizzleFunction.execute(new OID(wordSt));
                        if (!(newSlotValue instanceof Identified)) {
                            valueSet = true;
                        }
                    } catch (MalformedOIDException e) {
                        throw new IOException();
                    }
                } else if (TRUE_STRING.equals(wordSt)) {
                    newSlotValue = new Boolean(true);
                } else if (FALSE_STRING.equals(wordSt)) {
                    newSlotValue = new Boolean(false);
                } else if (NULL_STRING.equals(wordSt)) {
                    newSlotValue = null;
                    valueSet = true;
                } else {
                    newSlotValue = new Symbol(wordSt);
                }
            } else if (currentToken == StreamTokenizer.TT_NUMBER && Debug.on) {
                Debug.println("Got a number, nval is " + strmTknzr.nval + ", sval is " + strmTknzr.sval);
            }
        }
    }

    /**
     * Returns an enumerator of the keys (or pos/index) for this Phrame
     *
     * @return      Enumeration of keys of Phrame
     */
    public Enumeration keys() {
        return new PhrameEnumerator(_slots.begin(), PhrameEnumerator.KEYS_ONLY);
    }

    /**
     * Returns an enumerator of the values for this Phrame
     *
     * @return      Enumeration of values of Phrame
     */
    public Enumeration elements() {
        return new PhrameEnumerator(_slots.begin(), PhrameEnumerator.VALUES_ONLY);
    }

    /**
     * Returns an enumerator of the key and value as Pairs for this Phrame
     * This automatically provides a key for unnamed slots.
     *
     * @return      Enumeration of values of Phrame
     */
    public Enumeration pairs() {
        return new PhrameEnumerator(_slots.begin(), PhrameEnumerator.PAIRS);
    }
    
    public Object convertToClass(Class jglClass) {
        Object result = null;
        String classnm = jglClass.getName();
        
        if (classnm.equals(PHRAME_CLASS_NAME)) {
            result = this;
        }
        
        if (classnm.equals(CONTAINER_CLASS_NAME) || classnm.equals(SEQUENCE_CLASS_NAME)) {
            classnm = ARRAY_CLASS_NAME;
        } else if (classnm.equals(SET_CLASS_NAME)) {
            classnm = ORDEREDSET_CLASS_NAME;
        }
        
        if (result == null) {
            try {
                if (!classnm.equals(jglClass.getName())) {
                    jglClass = Class.forName(classnm);
                }
                result = jglClass.newInstance();
            } catch (InstantiationException e) {
                return null;
            } catch (IllegalAccessException e) {
                return null;
            } catch (ClassNotFoundException e) {
                return null;
            }
            int len = this.length();
            for (int i = 0; i < len; i++) {
                Object obj = this.get(i);
                if (obj instanceof OID) {
                    obj = swizzleFunction.execute((OID)obj);
                }
                ((Container)result).add(obj);
            }
        }
        
        return result;
    }
    
    /**
     * Scans a Phrame from the stream and returns the value at the given item
     * index, skipping over nested Phrames that are not wanted.
     **/
    public static Object parseForKey(InputStream inStream, StreamTokenizer strmTkzr, int targetKeyItemIndex) throws IOException {
        Object newSlotValue = null;
        int tokenItemCounter = -1;
        
        int currentToken = 0;
        StreamTokenizer strmTknzr = (strmTkzr != null)? strmTkzr : _newStreamTokenizer(inStream);
        
        if ((currentToken = strmTknzr.nextToken()) != PHRAME_OPEN_DELIMITER_CHAR) {
if (Debug.on) Debug.println("Expecting " + PHRAME_OPEN_DELIMITER_CHAR + ", got " + currentToken);
            throw new IOException();
        }
        while(true) {
            currentToken = strmTknzr.nextToken();
            if (currentToken == SLOT_VALUE_DELIMITER_CHAR) {
                tokenItemCounter--;
                continue;
            }
            
            if (tokenItemCounter++ == targetKeyItemIndex) {
                break;
            }
            
            if (currentToken == StreamTokenizer.TT_EOF) {
                throw new IOException();
            } else if (currentToken == PHRAME_CLOSE_DELIMITER_CHAR) {
                return newSlotValue;
            } else if (currentToken == PHRAME_OPEN_DELIMITER_CHAR) {
                strmTknzr.pushBack();
                if (tokenItemCounter == targetKeyItemIndex) {
                    newSlotValue = new Phrame(strmTknzr);
                } else {
                    parseForKey(null, strmTknzr, -2);
                }
            } else if (currentToken == STRING_DELIMITER_CHAR) {
                if (tokenItemCounter == targetKeyItemIndex) {
                    newSlotValue = _unicode.decode(strmTknzr.sval);
                }
            } else if (currentToken == StreamTokenizer.TT_WORD) {
                String wordSt = strmTknzr.sval;
                char firstChar = 0;
                try {
                    firstChar = wordSt.charAt(0);
                } catch (StringIndexOutOfBoundsException e) {
                    throw new IOException();
                }
                if (tokenItemCounter == targetKeyItemIndex) {
                    if (Character.isDigit(firstChar) || firstChar == MINUS_CHAR ) {
                        try {
                            if (wordSt.indexOf(PERIOD_CHAR) >= 0) {
                                newSlotValue = new Float(wordSt);
                            } else {
                                newSlotValue = new Integer(wordSt);
                            }
                        } catch (NumberFormatException e) {
                            throw new IOException();
                        }
                    } else if (firstChar == PERIOD_CHAR) {
                        newSlotValue = new Float(wordSt);
                    } else if (firstChar == OID.OID_START_CHAR) {
                        try {
                            newSlotValue = swizzleFunction.execute(new OID(wordSt));
                        } catch (MalformedOIDException e) {
                            throw new IOException();
                        }
                    } else if (TRUE_STRING.equals(wordSt)) {
                        newSlotValue = new Boolean(true);
                    } else if (FALSE_STRING.equals(wordSt)) {
                        newSlotValue = new Boolean(false);
                    } else if (NULL_STRING.equals(wordSt)) {
                        newSlotValue = null;
                    } else {
                        newSlotValue = new Symbol(wordSt);
                    }
                }
            } else if (currentToken == StreamTokenizer.TT_NUMBER && Debug.on) {
                Debug.println("Got a number, nval is " + strmTknzr.nval + ", sval is " + strmTknzr.sval);
            }
        }
        return newSlotValue;
    }

        /**
         * Two Phrames are equal if they have the same keys and values
         * in the same order.
         *
         * @param   other   other object to test equality of
         * @return  true if equal
         */
    public boolean equals(Object other) {
        boolean result = false;
        
        if (other instanceof Phrame &&
            ((Phrame)other).length() == this.length()) {
            result = true;
            Enumeration     enum1 = this.pairs();
            Enumeration     enum2 = ((Phrame)other).pairs();
            while (result &&
                       enum1.hasMoreElements() &&
                   enum2.hasMoreElements()) {
                   Pair e1 = (Pair)enum1.nextElement();
                   Pair e2 = (Pair)enum2.nextElement();
                if (e1.first != null) {
                    result = e1.first.equals(e2.first);
                } else {
                    result = (e2.first == null);
                }
                if (result) {
                    if (e1.second != null) {
                        result = e1.second.equals(e2.second);
                    } else {
                        result = (e2.second == null);
                    }
                }
            }
        }
        
        return result;
    }
}
