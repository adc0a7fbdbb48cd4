/*
 * GeoDB (H2 spatial) dialect that adds a to_char SQL function returning a string, so queries can
 * call it.
 */
package hu.pridatra.webdp.model.common;

import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.spatial.dialect.h2geodb.GeoDBDialect;
import org.hibernate.type.StandardBasicTypes;

public class WebdpGeoDBDialect extends GeoDBDialect {
    public WebdpGeoDBDialect() {
        super();
        this.registerFunction("to_char", new StandardSQLFunction("to_char", StandardBasicTypes.STRING));
    }
}
