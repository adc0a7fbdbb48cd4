/*
 * Chains dialect resolvers so Hibernate can pick a spatial dialect from the connected database's
 * name and major version. Oracle 10, 11 and 12 map to the Oracle spatial dialect, SQL Server goes
 * through the nested resolver below, and H2 maps to WebdpGeoDBDialect. The set asks its resolvers
 * in the order they are added here.
 */
package hu.pridatra.webdp.model.common;

import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.dialect.internal.DialectResolverSet;
import org.hibernate.engine.jdbc.dialect.spi.BasicDialectResolver;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolver;
import org.hibernate.spatial.dialect.oracle.OracleSpatial10gDialect;

public class WebdpSpatialDialectResolver extends DialectResolverSet {
    public WebdpSpatialDialectResolver() {
        addResolver(new BasicDialectResolver("Oracle", 12, OracleSpatial10gDialect.class));
        addResolver(new BasicDialectResolver("Oracle", 11, OracleSpatial10gDialect.class));
        addResolver(new BasicDialectResolver("Oracle", 10, OracleSpatial10gDialect.class));
        addResolver(new WebdpSqlServerSpatialDialectResolver());
        addResolver(new BasicDialectResolver("H2", WebdpGeoDBDialect.class));
    }

    public static class WebdpSqlServerSpatialDialectResolver implements DialectResolver {
        @Override
        public Dialect resolveDialect(final DialectResolutionInfo metaData) {
            final String databaseName = metaData.getDatabaseName();
            final int databaseMajorVersion = metaData.getDatabaseMajorVersion();
            // Only major versions 10 and 11 yield the spatial dialect. Any other SQL Server
            // version, or any other product, falls through to null, which leaves the choice to the
            // other resolvers in the set.
            if (databaseName.startsWith("Microsoft SQL Server")) {
                switch (databaseMajorVersion) {
                    case 10:
                        return new WebDPSQLServerSpatialDialect();
                    case 11:
                        return new WebDPSQLServerSpatialDialect();
                }
            }

            return null;
        }
    }
}
