package hu.pridatra.webdp.api.map;

/**
 * This is the local interface of the map manager.
 */
public interface MapManager extends MapManagerRemote {
	// used with reverse geocoded address
	static public final String FORMATTED_ADDRESS = "formattedAddress";
}
