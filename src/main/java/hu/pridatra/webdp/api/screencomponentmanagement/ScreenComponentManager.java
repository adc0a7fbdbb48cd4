package hu.pridatra.webdp.api.screencomponentmanagement;

/**
 * This class is used to manage the screen components and the component configurations. It provides the interface for
 * the editor and also for the runtime classes.
 */
public interface ScreenComponentManager extends ScreenComponentManagerRemote {
}
