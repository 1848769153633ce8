/*
 * Maps each element of a wrapped Enumeration of Phrame slots to its key, its value or a key/value
 * Pair, according to the mode given at construction. Named slots arrive as Pairs, while bare
 * values get their running position as the key.
 */
package welrovik.util;

import com.objectspace.jgl.Pair;

import java.util.Enumeration;

/**
 * PhrameEnumerator enumerates the keys, the values or the
 * key/value Pairs of the slots of a Phrame.
 *
 * @see Phrame
 */
public class PhrameEnumerator implements Enumeration{
    public static final int KEYS_ONLY = 0;
    public static final int VALUES_ONLY = 1;
    public static final int PAIRS = 2;

    private Enumeration _enum;

    private int _what; // keysOnly, valueOnly, pairs

    /**
     * Counts every element returned, named or not, so it matches the slot's index.
     */
    private int _pos;

    PhrameEnumerator(Enumeration enumeration, int what) {
        this._what = what;
        this._enum = enumeration;
        this._pos = 0;
    }

    public boolean hasMoreElements() {
        return _enum.hasMoreElements();
    }

    public Object nextElement() {
        Object result = null;
        Object nextResult = _enum.nextElement();
        boolean isPair = nextResult instanceof Pair;

        switch(_what){
        case KEYS_ONLY:
            if(isPair) result = ((Pair)nextResult).first;
            // Applies to bare values and to Pairs with a null first, e.g. an unnamed third element
            // gives Integer 2.
            if (result == null) result = new Integer(this._pos);
            break;

        case VALUES_ONLY:
            if(!isPair)
                result = nextResult;
            else
                result = ((Pair)nextResult).second;
            break;

        case PAIRS:
            if(isPair) {
                result = nextResult;
            } else {
                result = new Pair(new Integer(this._pos), nextResult);
            }
            break;

        // Any other mode yields null but still advances the position.
        default:;
        }
        this._pos++;
        return result;
    }
}
