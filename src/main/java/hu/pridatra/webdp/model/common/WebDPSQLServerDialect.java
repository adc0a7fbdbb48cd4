/*
 * SQL Server 2008 dialect that maps character and CLOB JDBC types to Unicode nchar and nvarchar
 * columns in generated DDL. It also reads NVARCHAR results back as Hibernate's string type.
 */
package hu.pridatra.webdp.model.common;

import org.hibernate.dialect.SQLServer2008Dialect;
import org.hibernate.type.StandardBasicTypes;

public class WebDPSQLServerDialect extends SQLServer2008Dialect {

    /**
     * Extend to register nchar, nvarchar and nvarchar(max)
     */
    @SuppressWarnings(value = { "unchecked", "deprecation" })
    public WebDPSQLServerDialect() {
        // Register column types
        registerColumnType(java.sql.Types.CHAR, "nchar($l)");
        // Hibernate replaces $l with the column length; for example, length 255 gives
        // nvarchar(255).
        registerColumnType(java.sql.Types.VARCHAR, "nvarchar($l)");
        registerColumnType(java.sql.Types.LONGVARCHAR, "nvarchar($l)");
        registerColumnType(java.sql.Types.CLOB, "nvarchar(max)");

        registerColumnType(java.sql.Types.BOOLEAN, "BIT");
        registerColumnType(java.sql.Types.NCHAR, "nchar($l)");
        registerColumnType(java.sql.Types.NVARCHAR, "nvarchar($l)");
        registerColumnType(java.sql.Types.LONGNVARCHAR, "nvarchar($l)");
        registerColumnType(java.sql.Types.NCLOB, "nvarchar(max)");

        // With this mapping, NVARCHAR columns in native query results are read as String.
        registerHibernateType(java.sql.Types.NVARCHAR, StandardBasicTypes.STRING.getName());
    }

}
