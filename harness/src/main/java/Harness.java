import java.lang.reflect.InvocationTargetException;

public class Harness {
  
  public static void usageAndExit() {
    System.out.print(
       "Usage: java Harness <classname>\n\n"
      +"where <classname> is FQName of program to start.\n"
      +"Supply arguments if <classname> requires them.\n"
    );
    System.exit(0);
  }
  
  public static void main(String[] args) {
    if (args==null || args.length<1) {
      usageAndExit();
    }
    
    try {
      // Preload the application classes before starting the requested program
      Class.forName("welrovik.ding.client.DingPrefs");
      Class.forName("welrovik.ding.whodp.WhoDPService");
      Class.forName("welrovik.ding.ui2.Alert");
      Class.forName("welrovik.ding.ui2.MainWindow");
      Class.forName("com.objectspace.jgl.HashSetIterator");
      
      Class cls = Class.forName(args[0]);
      
      Class[] params = new Class[] { Class.forName("[Ljava.lang.String;") };
      Object[] paramsObj = new Object[] { new String[0] };
      String[] passArgs = null;
      
      // Pass an empty args list when no args were supplied
      if (args.length>1) {
        // With only a class name given, paramsObj[0] stays an empty array, so the target's main
        // never receives null.
        String[] passTo = new String[args.length-1];
        System.arraycopy(args, 1, passTo, 0, args.length-1);
        paramsObj[0] = passTo;
      }
      
      try {
        java.lang.reflect.Method meth = cls.getMethod("main", params);
        // The receiver is null because main is static; getMethod finds only a public
        // main(String[]).
        meth.invoke(null, paramsObj);
      }
      catch (InvocationTargetException e) {
        Throwable w = e.getTargetException();
        if (w instanceof Exception || w instanceof Error) {
          w.printStackTrace();
        }
        System.exit(1);
      }
      catch (Exception e) {
        e.printStackTrace();
        System.exit(1);
      }
    }
    catch (Exception e) {
      // A class that fails to load is printed here and ends the program with a failure status.
      e.printStackTrace();
      System.exit(1);
    }
  }
}
