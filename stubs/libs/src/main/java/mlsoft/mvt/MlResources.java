// Replacement for MicroLine MVT (mlsoft.mvt), written for this project from its callers.
package mlsoft.mvt;

import java.util.ArrayList;

/** An ordered batch of resource settings for MlView.setValues; a name may appear more than once. */
public class MlResources {
  private final ArrayList names = new ArrayList();
  private final ArrayList values = new ArrayList();

  public MlResources() { }

  public void add(String name, int value) { add(name, Integer.valueOf(value)); }

  public void add(String name, boolean value) { add(name, Boolean.valueOf(value)); }

  public void add(String name, Object value) {
    names.add(name);
    values.add(value);
  }

  public void clear() {
    names.clear();
    values.clear();
  }

  int count() { return names.size(); }

  String name(int i) { return (String) names.get(i); }

  Object value(int i) { return values.get(i); }
}
