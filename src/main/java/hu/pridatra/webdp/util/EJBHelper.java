/*
 * Singleton that finds EJBs through a pluggable EJBLookuper and caches each non-null result by
 * interface class and module name. The lookuper is chosen once in the constructor: the class named
 * by the "ejb_lookuper_class" application property, or else a container-specific helper picked
 * from the class loader's class name. Because INSTANCE is created during class initialization,
 * application properties are read when EJBHelper is first touched.
 */
package hu.pridatra.webdp.util;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.util.ejb.JBossEjbHelper;
import hu.pridatra.webdp.util.ejb.OpenEjbEjbHelper;
import hu.pridatra.webdp.util.ejb.WeblogicEjbHelper;
import hu.pridatra.webdp.util.ejb.WebsphereEjbHelper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Objektum az ejb-k elereserol kontenertol fuggetlenul.
 */
public class EJBHelper {
    public static final String EJB_LOOKUPER_CLASS = "ejb_lookuper_class";

    private static enum ContainerType {
        Websphere, JBoss, Weblogic, OpenEjb
    }

    /**
     * A concurrent map lets threads sharing the singleton read and fill the cache; two threads
     * missing the same key may both look it up, and the later put wins.
     */
    private Map<Pair<Class, String>, Object> ejbCache = Maps.newConcurrentMap();
    private Logger LOG = LoggerFactory.getLogger(EJBHelper.class);

    public interface EJBLookuper{
        public <E> E getEjb(Class<E> cls, String ejbModule);
        public <E> E getEjb(Class<E> cls);
    }

    private EJBLookuper lookuper = null;
    private static EJBHelper INSTANCE = new EJBHelper();

    private EJBHelper(){
        String lookuper_class_from_application_properties = ApplicationProperties.getProperty(EJB_LOOKUPER_CLASS);
        if(StringUtils.isNotEmpty(lookuper_class_from_application_properties)){
            // The named class is instantiated through BeanUtils and must implement EJBLookuper, or
            // the cast fails.
            lookuper = (EJBLookuper) BeanUtils.instantiate(lookuper_class_from_application_properties);
        }else{
            lookuper = getDefaultLookuper();
        }
    }

    public static ContainerType getContainerType(ClassLoader cl){
        // Decides by the package prefix of the loader's own class; for example a loader class
        // under "org.jboss" gives JBoss, and any unrecognized prefix falls back to OpenEjb.
        String className = cl.getClass().getName();
        if (className.startsWith("com.ibm")){
            return ContainerType.Websphere;
        } else if (className.startsWith("org.jboss")){
            return ContainerType.JBoss;
        } else if (className.startsWith("weblogic")){
            return ContainerType.Weblogic;
        }
        return ContainerType.OpenEjb;
    }

    public final static EJBHelper getInstance(){
        return INSTANCE;
    }

    private EJBLookuper getDefaultLookuper(){
        EJBLookuper lookuper;
        ContainerType containerType = getContainerType(getClass().getClassLoader());
        if(containerType.equals(ContainerType.JBoss)){
            lookuper = new JBossEjbHelper();
        }else if(containerType.equals(ContainerType.Websphere)){
            lookuper = new WebsphereEjbHelper();
        }else if(containerType.equals(ContainerType.Weblogic)){
            lookuper = new WeblogicEjbHelper();
        }else{
            lookuper = new OpenEjbEjbHelper();
        }
        return lookuper;
    }

    @SuppressWarnings("unchecked")
    public <E> E getEjb(Class<E> cls, String ejbModule){
        Pair key = new Pair(cls, ejbModule);
        E ejb = (E) ejbCache.get(key);
        // A null lookup result is not cached, so later calls retry the lookup.
        if(ejb == null){
            ejb = lookuper.getEjb(cls, ejbModule);
            if(ejb != null){
                ejbCache.put(key, ejb);
            }
        }
        return ejb;
    }

    /**
     * Default modullal keresi meg az ejb-ket
     */
    public <E> E getEjb(Class<E> cls){
        // The null module is part of the cache key, so these entries are kept apart from lookups
        // with an explicit module.
        return getEjb(cls, null);
    }

    public EJBLookuper getLookuper(){
        return lookuper;
    }
}
