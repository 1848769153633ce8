// Replacement for MicroLine MVT (mlsoft.mvt), written for this project from its callers.
package mlsoft.mvt;

/** A cell of a grid: content row and column. */
public class MlGridPos {
  public int row;
  public int column;

  public MlGridPos(int row, int column) {
    this.row = row;
    this.column = column;
  }
}
