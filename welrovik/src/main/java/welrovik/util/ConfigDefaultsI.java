package welrovik.util;

/**
 * Factory defaults of a Config, set in place of Config.setDefaults().
 */
public interface ConfigDefaultsI {
  public void setDefaults(Config config);
}
