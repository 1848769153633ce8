// Replacement for MicroLine MVT (mlsoft.mvt), written for this project from its callers.
package mlsoft.mvt;

/** The argument a grid hands to its target with an event. */
public class MlGridCommand {
  public String eventName;
  public int row;
  public int column;

  public MlGridCommand(String eventName, int row, int column) {
    this.eventName = eventName;
    this.row = row;
    this.column = column;
  }
}
