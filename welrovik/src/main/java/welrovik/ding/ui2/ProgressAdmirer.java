package welrovik.ding.ui2;

/**
 * Told by a progress or status dialog when the user cancels the action it shows.
 */
public interface ProgressAdmirer {
  void actionCancelled();
}
