// Replacement for MicroLine MVT (mlsoft.mvt), written for this project from its callers.
package mlsoft.mvt;

import java.util.HashMap;

import netscape.application.Target;
import netscape.application.View;

/**
 * Base of the MVT views: named resources, set one at a time or in batches, and events that go to
 * a target as commands.
 */
public class MlView extends View {
  private final HashMap mlBindings = new HashMap();
  private final HashMap mlValues = new HashMap();

  public MlView(int x, int y, int width, int height) { super(x, y, width, height); }

  /** When this view raises event, target.performCommand(command, arg) is called. */
  public void setTargetAndCommand(Target target, String event, String command) {
    mlBindings.put(event, new Object[] { target, command });
  }

  /** Raises event: calls the bound target, if any. */
  protected void sendEvent(String event, Object arg) {
    Object[] b = (Object[]) mlBindings.get(event);
    if (b != null && b[0] != null) ((Target) b[0]).performCommand((String) b[1], arg);
  }

  public void setValue(String name, int value) {
    MlResources r = new MlResources();
    r.add(name, value);
    setValues(r);
  }

  public void setValue(String name, boolean value) {
    MlResources r = new MlResources();
    r.add(name, value);
    setValues(r);
  }

  public void setValues(MlResources args) {
    for (int i = 0; i < args.count(); i++) mlValues.put(args.name(i), args.value(i));
    setDirty(true);
  }

  /** A view-wide resource, or null if never set. */
  protected Object resourceValue(String name) { return mlValues.get(name); }

  protected void setResourceValue(String name, Object value) { mlValues.put(name, value); }

  /** An int resource, given as an Integer or as one of the symbolic names (whose index is its value). */
  static int enumValue(Object v, String[] names, int dflt) {
    if (v instanceof Integer) return ((Integer) v).intValue();
    if (v instanceof Boolean) return ((Boolean) v).booleanValue() ? 1 : 0;
    for (int i = 0; v != null && i < names.length; i++) {
      if (names[i].equals(v)) return i;
    }
    return dflt;
  }
}
