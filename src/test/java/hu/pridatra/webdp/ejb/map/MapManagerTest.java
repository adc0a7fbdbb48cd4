/*
 * Calls the remote map manager once for a static map image and once each for forward and reverse
 * geocoding, checking the image size as decoded by ImageIO and the coordinates and address parts
 * that come back.
 */
package hu.pridatra.webdp.ejb.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.map.MapManagerRemote;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Maps and geocoding through the services of the stand-in (places in stubs/services/places.json). */
public class MapManagerTest {

    @Test
    public void staticMapAndGeocodingAnswerFromTheMapService() throws Exception {
        WebdpContainer.get();
        MapManagerRemote maps = WebdpContainer.remote("MapManagerBean");

        BufferedImage map = ImageIO.read(new ByteArrayInputStream(maps.createStaticMap(47.5, 19.04)));
        assertEquals(600, map.getWidth());
        assertEquals(600, map.getHeight());

        // A known place name yields a two-element latitude and longitude array compared within
        // 1e-9; an unknown name yields null rather than an exception.
        assertArrayEquals(new double[] {47.4979, 19.0402}, maps.geocode("Budapest"), 1e-9);
        assertNull(maps.geocode("Nowhere"));
        // Reverse geocoding returns a map keyed both by "formattedAddress" and by address
        // component types such as "COUNTRY".
        Map<String, String> nearest = maps.reverseGeoCode(48.1, 16.5);
        assertEquals("Vienna, Austria", nearest.get("formattedAddress"));
        assertEquals("Austria", nearest.get("COUNTRY"));
    }
}
