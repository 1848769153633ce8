package welrovik.util;

import com.objectspace.jgl.UnaryFunction;

/**
 * Trivial object function for general use: returns its argument unchanged.
 *
 * @see UnaryFunction JGL Object Functions
 */
public class IdentityFunction implements UnaryFunction {

    public IdentityFunction() {
    }

    /**
     * Returns the same reference it was given.
     */
    public  Object execute( Object o ) {
        return o;
    }
}
