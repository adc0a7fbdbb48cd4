/*
 * Extends the H2 dialect so queries can call to_char, which is passed through to the database and
 * typed as a string result.
 */
package hu.pridatra.webdp.model.common;

import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.type.StandardBasicTypes;

public class WebdpH2Dialect extends H2Dialect {
    public WebdpH2Dialect() {
        registerFunction("to_char", new StandardSQLFunction("to_char", StandardBasicTypes.STRING));
    }
}
