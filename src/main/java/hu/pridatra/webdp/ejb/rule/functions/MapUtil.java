package hu.pridatra.webdp.ejb.rule.functions;

import hu.pridatra.webdp.api.map.MapManager;
import hu.pridatra.webdp.model.annotation.Param;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.Map;

@RuleFunctionContainer(value = "MapFunc")
public class MapUtil {

    /**
     * Looked up once, when the class is initialized, and shared by every call after that.
     */
    private static MapManager mapManager = (MapManager) EJBHelper.getInstance().getEjb(MapManager.class);

    private MapUtil() {
    }

    /**
     * A "lat,lon" alakú koordinátákhoz tartozó címet adja vissza.
     *
     * @param coordinates vesszővel elválasztott szélességi és hosszúsági adat
     * @return a cím komponensei, vagy null, ha a koordináták nem "lat,lon" alakúak
     */
    public static Map<String, String> address(@Param("coordinates") String coordinates) {
        if (coordinates != null) {
            // The pattern is an escaped comma. Trailing empty parts are dropped, so "47.5," gives
            // one part and returns null, as does a string with three parts.
            String[] parts = coordinates.split("\\,");
            if (parts.length == 2) {
                // Double.valueOf trims surrounding spaces, so "47.5, 19.0" works. A non-numeric
                // part throws NumberFormatException, which is not caught here.
                return address(Double.valueOf(parts[0]), Double.valueOf(parts[1]));
            }
        }
        return null;
    }

    /**
     * A megadott koordinátákhoz tartozó címet adja vissza (fordított geokódolás).
     *
     * @param lat latitude adat
     * @param lon longitude adat
     * @return a cím komponensei
     */
    public static Map<String, String> address(@Param("lat") double lat, @Param("lon") double lon) {
        Assert.notNull(lat, "Latitude must be not null");
        Assert.notNull(lon, "Longitude must be not null");
        return mapManager.reverseGeoCode(lat, lon);
    }
}
