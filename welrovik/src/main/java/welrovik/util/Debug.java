/*
 * Writes debug text, exceptions, stack traces and assertion failures to System.err. Callers read
 * the public on flag; none of these methods check it.
 */
package welrovik.util;

/**
 * Console debugging switch and printer.  Callers guard with
 * <code>if (Debug.on)</code>; output goes to System.err.
 */
public final class Debug
{
    public static boolean on = true;

    private Debug() {}

    public static void print(String s)
    {
        System.err.print(s);
        // print ends no line, so flush to show the partial output at once.
        System.err.flush();
    }

    public static void println(String s)
    {
        System.err.println(s);
    }

    public static void debug(String s)
    {
        print(s);
    }

    public static void debugln(String s)
    {
        println(s);
    }

    public static void printException(Throwable t)
    {
        printException(t, false);
    }

    public static void printException(Throwable t, boolean stack)
    {
        // With stack set the full trace is printed, otherwise only the throwable's toString.
        if (stack)
            t.printStackTrace();
        else
            System.err.println(t);
    }

    public static void printStack()
    {
        new Throwable("stack").printStackTrace();
    }

    /** was <code>assert</code>, a keyword since Java 1.4: only reports. */
    public static void assert_(boolean condition, String msg)
    {
        // Only reports the failure with a stack trace and returns; assertElseThrow is the variant
        // that stops the caller.
        if (!condition) {
            System.err.println("Assertion failed: " + msg);
            printStack();
        }
    }

    public static void assertElseThrow(boolean condition, String msg)
    {
        if (!condition)
            throw new RuntimeException("Assertion failed: " + msg);
    }
}
