/*
 * Runtime-readable class annotation that names a CommonHistoryIntf implementation class through
 * its required value.
 */
package hu.pridatra.webdp.model.audit;

import hu.pridatra.webdp.model.CommonHistoryIntf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditedBusinessHistory {

	public Class<? extends CommonHistoryIntf> value();
}
