/*
 * Builds and caches, per business entity, descriptors of menu page methods found by reflection. A
 * lookup for an entity not yet cached scans for classes annotated with MenuPageMethodContainer,
 * instantiates each once, wraps every MenuPageMethod-annotated method together with that instance,
 * and stores the list in a shared multimap that later lookups reuse. Name-based lookups resolve
 * the entity by id and then search the same list. getInstance returns one eagerly created
 * instance.
 */
package hu.pridatra.webdp.ejb.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.menu.WebdpMenuPageMethodDescriptor;
import hu.pridatra.webdp.model.annotation.MenuPageMethod;
import hu.pridatra.webdp.model.annotation.MenuPageMethodContainer;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.ScannerUtils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

/**
 * Scans annotated methods with {@link MenuPageMethod} on {@link MenuPageMethodContainer} metadata.
 * Creating cache the attachable pageproviders
 */
public class StaticMenuPageMethodScanner {

    private static final StaticMenuPageMethodScanner INSTANCE = new StaticMenuPageMethodScanner();

    /**
     * Keyed by the entity descriptor, so cache hits depend on its equals and hashCode; it is read
     * and written only inside the synchronized lookup.
     */
    private Multimap<BusinessEntityDescriptor, WebdpMenuPageMethodDescriptor> staticMenuPageMethodCache = ArrayListMultimap
            .create();

    /**
     * @return singleton instance of scanner
     */
    public static StaticMenuPageMethodScanner getInstance() {
        return INSTANCE;
    }

    /**
     * Gets the menu page methods for the given business entity, scanning and caching them on first access
     *
     * @param businessEntityDescriptor given {@link BusinessEntityDescriptor}
     * @return List of ({@link WebdpMenuPageMethodDescriptor}) cached for the given businessentity descriptor
     */
    public synchronized List<WebdpMenuPageMethodDescriptor> getStaticMenuMethodsForBusinessEntity(final BusinessEntityDescriptor businessEntityDescriptor) {
        Collection<WebdpMenuPageMethodDescriptor> menuPageDescriptors = Lists.newArrayList();
        // An entity whose scan found no methods is never stored, because putAll with an empty
        // collection adds no key, so every call for it scans again.
        if (staticMenuPageMethodCache.containsKey(businessEntityDescriptor)) {
            // On a hit this is the list the multimap holds for the key, which is why the cast on
            // return works in both branches.
            menuPageDescriptors = staticMenuPageMethodCache.get(businessEntityDescriptor);
        } else {
            // The scan does not consult the descriptor: every entity gets the methods of all
            // container classes, and the descriptor serves only as cache key and in the error
            // message.
            final List<Class<?>> containerClasses = ScannerUtils.getClassesWithAnnotation(MenuPageMethodContainer.class, this.getClass()
                    .getClassLoader());
            for (Class<?> containerClass : containerClasses) {
                Object containerInstance = BeanUtils.instantiate(containerClass);
                List<Method> methods = ScannerUtils.findMethods(containerClass, MenuPageMethod.class);
                for (Method method : methods) {
                    MenuPageMethod annotation = method.getAnnotation(MenuPageMethod.class);
                    // Duplicates are checked across all containers: a method whose annotation name
                    // equals getName() of a descriptor already collected aborts the whole scan
                    // with BaseException, and nothing is cached.
                    WebdpMenuPageMethodDescriptor descriptor = Iterables.find(menuPageDescriptors,
                            new FindByNamePredicate(annotation.name()), null);
                    if (descriptor != null) {
                        throw new BaseException("A menu page method '" + annotation.name() + "' already exists for BusinessEntity" + businessEntityDescriptor
                                .getReferenceName());
                    }
                    descriptor = new WebdpMenuPageMethodDescriptor(method, containerInstance);
                    menuPageDescriptors.add(descriptor);
                }
            }
            staticMenuPageMethodCache.putAll(businessEntityDescriptor, menuPageDescriptors);
        }
        return (List<WebdpMenuPageMethodDescriptor>) menuPageDescriptors;
    }

    /**
     * Resolves the entity through the BusinessEntityManager EJB, then searches its cached or
     * freshly scanned list; returns null when no descriptor has that name.
     */
    public WebdpMenuPageMethodDescriptor getMenuPageDescriptor(final String name, final String descriptorId) {
        BusinessEntityDescriptor descriptor = EJBHelper.getInstance().getEjb(BusinessEntityManager.class).getBusinessEntityById(descriptorId);
        return Iterables.find(getStaticMenuMethodsForBusinessEntity(descriptor), new FindByNamePredicate(name), null);
    }

    /**
     * Expects a descriptor with this name to exist, since getUnivName is called on the lookup
     * result directly.
     */
    public String getMenuPageMethodDisplayName(final String name, final String descriptorId) {
        return getMenuPageDescriptor(name, descriptorId).getUnivName();
    }

    /**
     * This class helps to filter WebdpMenuPageMethodDescriptors by name
     */
    private static class FindByNamePredicate implements Predicate<WebdpMenuPageMethodDescriptor> {

        private final String ruleName;

        public FindByNamePredicate(final String name) {
            // Asserting the name here lets apply call equals on it directly; a descriptor whose
            // getName() is null simply does not match.
            Assert.notNull(name);
            this.ruleName = name;
        }

        @Override
        public boolean apply(final WebdpMenuPageMethodDescriptor ruleDescriptor) {
            return ruleName.equals(ruleDescriptor.getName());
        }

    }
}
