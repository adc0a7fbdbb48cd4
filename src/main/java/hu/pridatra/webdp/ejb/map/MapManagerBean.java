/*
 * Wraps Google Maps web services in a stateless EJB that fetches static map images over HTTP and
 * geocodes in both directions through the Google Maps Java client. A static map request turns a
 * parameter map into a query string and appends it to a configured base address. The coordinate
 * overload first fills in default zoom and size, then centres on the point and marks it. The two
 * geocoding calls share one GeoApiContext per bean instance, built from application properties.
 * Every failure is rethrown wrapped in BaseException, and a geocoding call with no match returns
 * null.
 */
package hu.pridatra.webdp.ejb.map;

import com.google.common.collect.Maps;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.model.AddressComponent;
import com.google.maps.model.AddressComponentType;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;

import hu.pridatra.webdp.api.map.MapManager;
import hu.pridatra.webdp.api.map.MapManagerRemote;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * Map manager.
 */
@Stateless
@Local(MapManager.class)
@Remote(MapManagerRemote.class)
public class MapManagerBean implements MapManager {

    /**
     * Read once when the class loads; because the default ends in "?", the encoded query string
     * can be appended to it directly.
     */
    private static final String GOOGLE_STATIC_MAP_API = ApplicationProperties.getProperty("google_static_map_url", "https://maps.googleapis.com/maps/api/staticmap?");

    /**
     * Built once per bean instance, so the API key, base address and proxy for geocoding are read from
     * properties only when the instance is created.
     */
    final GeoApiContext geoApiContext = createGeoApiContext();

    private GeoApiContext createGeoApiContext() {

        // The key comes from the coordinateField_apiKey property; the proxy below follows the same
        // proxyServer/proxyPort rule as static map requests.
        GeoApiContext geoApiContext = new GeoApiContext().setApiKey(ApplicationProperties.getProperty("coordinateField_apiKey"));
        geoApiContext.setProxy(createProxy());
        // the client has no public setter of its base address in this version
        try {
            // The true argument forces access to the method; the public Google address is used
            // when google_geocoding_url is not set.
            MethodUtils.invokeMethod(geoApiContext, true, "setBaseUrlForTesting", ApplicationProperties.getProperty("google_geocoding_url", "https://maps.googleapis.com"));
        } catch (ReflectiveOperationException e) {
            // A reflective failure here surfaces while the bean instance is being constructed.
            throw new BaseException(e);
        }

        return geoApiContext;
    }

    private Proxy createProxy() {
        String proxyServer = ApplicationProperties.getProperty("proxyServer");
        String proxyPort = ApplicationProperties.getProperty("proxyPort");

        // A proxy is used only when proxyServer is set, and proxyPort is then required; for
        // example, port "8080" gives an HTTP proxy on port 8080, while a non-numeric port makes
        // Integer.parseInt throw.
        if (proxyServer != null) {
            Assert.notNull(proxyPort, "The proxyPort property must be not null");
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, Integer.parseInt(proxyPort)));
            return proxy;
        }
        return null;
    }

    private Map<String, Object> getDefaultAPIParams() {

        // A fresh mutable map on each call, so a caller can add center and markers without
        // affecting other calls.
        Map<String, Object> defaultParams = Maps.newHashMap();
        // Values are stored as strings because convertParamsToUrl casts every value to String.
        defaultParams.put("zoom", ApplicationProperties.getProperty("coordinateField_default_zoom", "15"));
        defaultParams.put("size", "600x600");

        return defaultParams;
    }

    private String convertParamsToUrl(Map<String, Object> params) throws UnsupportedEncodingException {
        // Pairs are joined with "&" in HashMap iteration order, not insertion order; for example,
        // {zoom=15, size=600x600} gives "zoom=15&size=600x600" or the reverse.
        String result = "";
        if (params != null) {
            for (String key : params.keySet()) {
                if (!StringUtils.isEmpty(result)) {
                    result = result + "&";
                }
                // Keys and values are both UTF-8 URL-encoded, so "47.5,19.04" becomes
                // "47.5%2C19.04"; a non-String value throws ClassCastException.
                result = result + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode((String)params.get(key), "UTF-8");
            }
        }
        return result;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public byte[] createStaticMap(Map apiParameters) {

        // A null map is rejected before any request is built.
        Assert.notNull(apiParameters, "Api parameters must be not null");

        Reader reader = null;

        try {
            String apiUrl = GOOGLE_STATIC_MAP_API + convertParamsToUrl(apiParameters);

            // The proxy is re-read from properties on every call, unlike the geocoding context,
            // which reads it once.
            Proxy proxy = createProxy();
            URLConnection con = proxy != null ? new URL(apiUrl).openConnection(proxy) : new URL(apiUrl).openConnection();

            con.setDoOutput(true);
            con.connect();
            reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The response body is copied byte for byte into memory and returned unchanged as the
            // image data.
            IOUtils.copy(con.getInputStream(), out);

            return out.toByteArray();

        } catch (Exception e) {
            // Any error, whether encoding, connection or I/O, reaches the caller as BaseException.
            throw new BaseException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new BaseException(e);
                }
            }
        }
    }

    @Override
    public Map<String, String> reverseGeoCode(double lat, double lng) {

        try {
            // await blocks until the geocoding service answers.
            GeocodingResult[] geoCodingApiRequest = GeocodingApi.reverseGeocode(geoApiContext, new LatLng(lat, lng)).await();

            // Only the first result is used; an empty array falls through to the null return.
            if (geoCodingApiRequest.length > 0) {
                Map<String, String> address = Maps.newHashMap();

                GeocodingResult res = geoCodingApiRequest[0];
                address.put("formattedAddress", res.formattedAddress);

                // Each component type gets its own key, the enum name; for example, a component
                // typed LOCALITY and POLITICAL adds both keys with its longName, and a later
                // component with the same type overwrites the earlier one.
                for (AddressComponent addressComponent: res.addressComponents) {

                    for (AddressComponentType type: addressComponent.types) {
                        address.put(type.name(), addressComponent.longName);
                    }
                }

                return address;
            }
        } catch (Exception e) {
            throw new BaseException(e);
        }

        // Null means the coordinates matched no address.
        return null;
    }

    public double[] geocode(String address) {
        try {
            // Returns the first match's location as {lat, lng}, or null when nothing matches.
            GeocodingResult[] geoCodingApiRequest = GeocodingApi.geocode(geoApiContext, address).await();
            if (geoCodingApiRequest.length > 0) {
                LatLng location = geoCodingApiRequest[0].geometry.location;
                return new double[] {location.lat, location.lng};
            }

        } catch (Exception e) {
            throw new BaseException(e);
        }

        return null;
    }

    public byte[] createStaticMap(double lat, double lon) {

        Map<String, Object> params = getDefaultAPIParams();

        // Doubles are concatenated into "lat,lon" text, for example 47.5 and 19.04 give
        // "47.5,19.04", and the same point is used as both centre and marker.
        params.put("center",lat + "," + lon);
        params.put("markers",lat + "," + lon);

        return createStaticMap(params);
    }
}
