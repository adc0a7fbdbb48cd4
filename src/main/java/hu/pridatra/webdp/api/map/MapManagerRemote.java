package hu.pridatra.webdp.api.map;

import java.util.Map;

/**
 * This is the remote interface of the map manager.
 */
public interface MapManagerRemote {
	
	
	/**
	 * Untyped Map; the keys accepted are decided by the implementation.
	 */
	public byte[] createStaticMap(Map param);
	
    /**
     * creates a static map for the given coordinates
     * @param latitude
     * @param lontitude
     */
    public byte[] createStaticMap(double latitude, double lontitude);
    
    /**
     * The returned map is the one whose formatted address MapManager.FORMATTED_ADDRESS names.
     */
    public Map<String, String> reverseGeoCode(double latitude, double longitude);
    
	public double[] geocode(String address);
}
