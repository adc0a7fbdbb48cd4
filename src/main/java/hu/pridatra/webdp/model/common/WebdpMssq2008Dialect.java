/*
 * Extends the SQL Server 2008 dialect so that generated DDL maps binary and BLOB columns to image
 * and CLOB columns to text.
 */
package hu.pridatra.webdp.model.common;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2008Dialect;

public class WebdpMssq2008Dialect extends SQLServer2008Dialect {
    public WebdpMssq2008Dialect() {
        registerColumnType(Types.BINARY, "image");
        registerColumnType(Types.BLOB, "image");
        registerColumnType(Types.CLOB, "text");
    }
}
