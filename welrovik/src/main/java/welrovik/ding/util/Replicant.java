package welrovik.ding.util;

/**
 * Objects whose changes are replicated as RepliDeltas.
 */
public interface Replicant {
	public void applyRepli(RepliDelta d);
	public void applyRepli(Replicant sender, RepliDelta d);
}
