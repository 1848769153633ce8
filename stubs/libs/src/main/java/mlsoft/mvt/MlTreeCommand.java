// Replacement for MicroLine MVT (mlsoft.mvt), written for this project from its callers.
package mlsoft.mvt;

/** The argument a tree hands to its target with an event. Grids hand these too. */
public class MlTreeCommand extends MlGridCommand {
  public MlTreeCommand(String eventName, int row, int column) { super(eventName, row, column); }
}
