// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** A window (ExternalWindow); WindowOwner callbacks receive the window itself. */
public interface Window extends Target {
}
