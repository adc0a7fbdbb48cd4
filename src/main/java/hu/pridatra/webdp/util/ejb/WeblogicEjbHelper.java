/*
 * Reuses the inherited local name layout with a java:global. prefix and a null default app name.
 */
package hu.pridatra.webdp.util.ejb;

public class WeblogicEjbHelper extends GlassFishLocalEjbHelper {

    @Override
    protected String getJndiPrefix() {
        return "java:global.";
    }

    @Override
    protected String getDefaultAppName() {
        return null;
    }

}
