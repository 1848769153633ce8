package welrovik.util;

import com.objectspace.jgl.Container;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

/**
 * Collection of reflection utilities.
 *
 */
public class Reflection {
  //{{{ Constant definitions
  public static final Class[] NO_ARGS_CLASS = new Class[0];
  public static final Object[] NO_ARGS = new Object[0];
  public static final Object NO_OBJECT = new Object();
  //}}}

  static Class objectClass;

  private Reflection() {
    
  }
  
  //{{{ classesFromObjects() method
  /**
   * Return the array of classes for an array of objects.
   */
  public static Class[] classesFromObjects(Object[] param) {
    // A null array gives a null result, and a null element gives a null class, which
    // areAssignableAs treats as matching any parameter type.
    Class[] p;
    
    if (param == null) {
      p = null;
    }
    else {
      p = new Class[param.length];
      
      for (int i = 0; i < param.length; ++i) {
        if (param[i] != null) {
          p[i] = param[i].getClass();
        }
        else {
          // Let's assume you passed a null value because you meant
          // to pass the null value.
          //
          p[i] = null;
        }
      }
    }
    
    return p;
  }
  //}}}
  
  //{{{ getMethod() method
  public static Method getMethod(Class cl, String methodName, 
                          Class[] param) {
    
    // Takes the first public method, inherited ones included, whose name matches and whose
    // parameters accept the argument classes. getMethods has no fixed order, so with several
    // matching overloads the choice is undefined. Returns null when nothing matches.
    Method method = null;
    
    Method[] methods = cl.getMethods();
    
    for (int i = 0; i < methods.length && method == null; ++i) {
      if (methods[i].getName().equals(methodName)) {
        // A null param array throws NullPointerException here, because areAssignableAs reads its
        // length.
        if (areAssignableAs(methods[i].getParameterTypes(), param)) {
          method = methods[i];
        }
      }
    }
    
    return method;
  }
  //}}}

  //{{{ getConstructor() method
  public static Constructor getConstructor(Class cl, Class[] param) {
    Constructor constructor = null;
    Constructor[] constructors = cl.getConstructors();
    
    for (int i = 0; i < constructors.length && constructor == null; ++i) {
      if (areAssignableAs(constructors[i].getParameterTypes(), param)) {
        constructor = constructors[i];
      }
    }
    
    return constructor;
  }
  //}}}

  //{{{ areAssignableAs() method
  /**
   * Return true if the first set of classes can be assigned as if it where the
   * second set of classes; false otherwise.
   */
  public static boolean areAssignableAs(Class[] first, Class[] second) {
    // Lengths must be equal. A null entry in second matches any type. A primitive parameter type
    // never matches a non-null argument class, since no wrapper class is assignable to a
    // primitive.
    boolean result = false;
    
    if (first.length == second.length) {
      result = true;
      
      for (int i = 0; i < first.length && result; i++) {
        if (second[i] == null) {
          result = true;
        }
        else {
          result = first[i].isAssignableFrom(second[i]);
        }
      }
    }
    
    return result;
  }
  //}}}

  //{{{ arrayFromContainer() method
  public static Object[] arrayFromContainer(Container container) {
    // Fills at most size slots and stops early if the enumeration runs out, leaving the remaining
    // slots null.
    int size = container.size();
    Object[] array = new Object[size];
    Enumeration enumeration = container.elements();
    
    for (int i = 0; enumeration.hasMoreElements() && i < size; i++) {
      array[i] = enumeration.nextElement();
    }
    
    return array;
  }
  //}}}

  //{{{ construct() methods
  public static Object construct(Class cl, Object[] param) throws InvocationTargetException {
    // Returns null when no public constructor accepts the argument classes.
    Object object = null;
    
    try {
      Class[] p = classesFromObjects(param);
      Constructor constructor = getConstructor(cl, p);
      
      if (constructor != null) {
        object = constructor.newInstance(param);
      }
    }
    catch (InvocationTargetException ite) {
      // Exceptions thrown by the constructor are passed on unwrapped. Any other Throwable,
      // including a NullPointerException from a null param array, is wrapped once.
      throw ite;
    }
    catch (Throwable e) {
      throw new InvocationTargetException(e);
    }
    
    return object;
  }
  
  public static Object construct(String className, Object[] param) 
      throws InvocationTargetException {
    
    // Every Exception, including a missing class and the wrapped constructor failure, ends in a
    // null result. Errors still propagate.
    Object object = null;
    
    try {
      object = construct(Class.forName(className), param);
    }
    catch (Exception e) {
      // failures are silently reported as a null result
    }
    
    return object;
  }
  //}}}

  //{{{ getClass() method
  public static Class getClass(String className) {
    Class result;
    
    try {
      // Only ClassNotFoundException is mapped to null; linkage errors propagate.
      result = Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      result = null;
    }
    
    return result;
  }
  //}}}

  //{{{ getAttr() methods
  /**
   * Ask an object for some attribute.  Obtained by calling a "get" prefix
   * method on the given receiver with no arguments.  For example, if there
   * is a method "getHello()", you can call this method and pass it "Hello"
   * as the attribute name.  The "get" will be implicitly prefixed to the
   * given attribute name.
   *
   * @param receiver object being sent the get message
   * @param attrName name of attribute to ask for
   * @return the Object returned by the method, or Reflection.NO_OBJECT if
   * the attribute could not be gotten.
   * @see Debug
   */
  public static Object getAttr(Object receiver, String attrName) {
    // NO_OBJECT marks failure, so a getter that returns null stays distinguishable. Compare
    // against it by identity.
    Object returnValue = NO_OBJECT;
    
    try {                          //"get" prefix added here^
      // Only public methods are found, and the name is case-sensitive: "hello" looks for
      // "gethello".
      Method m = receiver.getClass().getMethod("get" + attrName, 
                                               NO_ARGS_CLASS);
      
      returnValue = m.invoke(receiver, NO_ARGS);
    }
    catch (NoSuchMethodException nsme) {
      if (Debug.on) Debug.printException(nsme);
    }
    catch (IllegalAccessException iae) {
      if (Debug.on) Debug.printException(iae);
    }
    catch (InvocationTargetException ite) {
      // Reports the exception thrown inside the getter rather than the wrapper.
      if (Debug.on) Debug.printException(ite.getTargetException(), true);
    }
    
    return returnValue;
  }

  /**
   * Ask an object class for some attribute.  Obtained by calling a "get" 
   * prefix method on the given class with no arguments.  For example, if
   * there is a method "getHello()", you can call this method and pass it 
   * "Hello" as the attribute name.  The "get" will be implicitly prefixed to
   * the given attribute name.
   *
   * @param cl class being sent the get message
   * @param attrName name of attribute to ask for
   * @return the Object returned by the method, or Reflection.NO_OBJECT if
   * the attribute could not be gotten.
   * @see Debug
   */
  public static Object getAttr(Class cl, String attrName) {
    Object returnValue = NO_OBJECT;
    
    try {                          //"get" prefix added here^
      Method m = cl.getMethod("get" + attrName, NO_ARGS_CLASS);
      
      // A null receiver only works for static getters. An instance getter throws
      // NullPointerException, which is not caught here.
      returnValue = m.invoke(null, NO_ARGS);
    }
    catch (NoSuchMethodException nsme) {
      if (Debug.on) Debug.printException(nsme);
    }
    catch (IllegalAccessException iae) {
      if (Debug.on) Debug.printException(iae);
    }
    catch (InvocationTargetException ite) {
      if (Debug.on) Debug.printException(ite.getTargetException(), true);
    }
    
    return returnValue;
  }
  //}}}
}
