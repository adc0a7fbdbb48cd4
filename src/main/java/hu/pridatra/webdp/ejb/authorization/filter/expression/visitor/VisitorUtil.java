/*
 * Resolves the system property keys that a function expression declares. Each key is looked up
 * through the SystemPropertyManager EJB, and the collected key-to-value map is handed back to the
 * expression in one call. The lookup fails with BaseException when a key is malformed or has no
 * value.
 */
package hu.pridatra.webdp.ejb.authorization.filter.expression.visitor;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.authorization.filter.expression.function.FunctionExpression;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.Map;

public final class VisitorUtil {
    
	private VisitorUtil() {
		
	}

	public static void resolveSystemPropertyParameters(FunctionExpression expression, String languageCode) {
		Map<String, Object> systemPropertyValues = Maps.newHashMap();
		
		for (String key : expression.getSystemPropertyKeys()) {
            systemPropertyValues.put(key, getSystemPropertyValue(key, languageCode));
		}	
		
		expression.resolveSystemPropertyParameters(systemPropertyValues);
	}

    private static Object getSystemPropertyValue(String systemPropertyParameter, String languageCode) {
        // A key must split on dots into exactly four parts; the first part is not used, and the
        // other three name the property, so "a.wdp.sysdate.sysdate" looks up wdp/sysdate/sysdate.
        String[] params = systemPropertyParameter.split("\\.");
        if (params.length == 4) {
            SystemPropertyManager systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
            Object value = systemPropertyManager.getValueByType(params[1], params[2], params[3], languageCode);
            if (value == null) {
                throw new BaseException("Missing value for system property '" + params[1] + "/" + params[2] + "/" + params[3] + "'!");
            }
            return value;
        } else {
            throw new BaseException("Invalid global parameter for system property: " + systemPropertyParameter);
        }
    }

}
