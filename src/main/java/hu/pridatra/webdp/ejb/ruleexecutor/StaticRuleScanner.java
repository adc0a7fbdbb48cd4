/*
 * Finds, for each business entity, the rules provided by methods annotated with @UIRule inside
 * classes annotated with @UIRuleContainer, and keeps the result in a per-entity cache. A container
 * applies when the business entity class named in its annotation is the entity's Java type or a
 * supertype of it. Each annotated method becomes a WebdpRuleDescriptor whose factory calls the
 * method on a container instance when the rule is first needed and keeps the returned rule.
 * Lookups by name go through the same synchronized scan, so the cache for an entity is filled the
 * first time any of its rules is asked for.
 */
package hu.pridatra.webdp.ejb.ruleexecutor;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import hu.pridatra.webdp.api.ruleexecutor.WebdpRuleDescriptor;
import hu.pridatra.webdp.api.ruleexecutor.WebdpRuleFactory;
import hu.pridatra.webdp.model.annotation.UIRuleContainer;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.ScannerUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

/**
 * Scans the static rules defined with the @UIRule annotation in @UIRuleContainer classes.
 */
public class StaticRuleScanner {

    /**
     * INSTANCE
     */
    private static final StaticRuleScanner INSTANCE = new StaticRuleScanner();

    /**
     * BusinessEntity descriptor to Static Rules cache
     */
    private Multimap<BusinessEntityDescriptor, WebdpRuleDescriptor> staticRuleNameCacheForBusinessEntity = HashMultimap.create();

    /**
     * Predicate definition which filter the rules by name.
     */
    private static class FindByRuleNamePredicate implements Predicate<WebdpRuleDescriptor> {

        /**
         * rule name
         */
        private final String ruleName;

        /**
         * Rejects a null name up front, so apply can call equals on it directly; a descriptor with
         * a null name just does not match.
         */
        public FindByRuleNamePredicate(String ruleName) {
            Assert.notNull(ruleName);
            this.ruleName = ruleName;
        }

        @Override
        public boolean apply(WebdpRuleDescriptor ruleDescriptor) {
            return ruleName.equals(ruleDescriptor.getName());
        }

    }

    /**
     * Rule factory implementation for Static Rules defined with @UIRule annotation.
     */
    private static class StaticRuleFactory implements WebdpRuleFactory {
        
        /**
         * WebdpRuleDescriptor object
         */
        private WebdpRuleDescriptor ruleDescriptor;

        /**
         * Container object instance
         */
        private Object saticRuleContainer;

        /**
         * rule method annotated with @UIRule
         */
        private Method ruleMethod;

        /**
         * Rule instance
         */
        private WebdpRule<?> instance;

        public StaticRuleFactory(WebdpRuleDescriptor ruleDescriptor, Object saticRuleContainer, Method ruleMethod) {
            this.ruleDescriptor = ruleDescriptor;
            this.saticRuleContainer = saticRuleContainer;
            this.ruleMethod = ruleMethod;
        }

        @Override
        public WebdpRule<?> apply(Void input) {
            // The rule method runs only until it returns a non-null rule; after that every call
            // returns the stored instance, so all users of this descriptor share one rule object.
            if (instance == null) {
                try {
                    // Invoked with no arguments, so a rule method that declares parameters fails
                    // with IllegalArgumentException, which is wrapped; a method returning
                    // something other than a WebdpRule fails on the cast.
                    instance = (WebdpRule<?>) ruleMethod.invoke(saticRuleContainer);
                } catch (IllegalArgumentException e) {
                    throw new BaseException(e);
                } catch (IllegalAccessException e) {
                    throw new BaseException(e);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so the BaseException carries the exception
                    // thrown inside the rule method itself.
                    throw new BaseException(e.getTargetException());
                }
            }
            return instance;
        }
    }

    /**
     * StaticRuleScanner object
     * @return StaticRuleScanner object instance
     */
    public static StaticRuleScanner getInstance() {
        // Eagerly created single instance; the cache lives in it, so all callers share one cache.
        return INSTANCE;
    }

    /**
     * Scan and return with the static rules for the given businessEntity.
     *
     * @param businessEntityDescriptor businessEntity to scan
     * @return a collection of rule descriptors
     */
    synchronized Collection<WebdpRuleDescriptor> getStaticRulesForBusinessEntity(final BusinessEntityDescriptor businessEntityDescriptor) {
        Collection<WebdpRuleDescriptor> staticRulesForBusinessentity = Lists.newArrayList();
        // A cache hit returns the stored rules without scanning. A scan that found no rules stores
        // nothing, so the key stays absent and the next call scans again.
        if (staticRuleNameCacheForBusinessEntity.containsKey(businessEntityDescriptor)) {
            staticRulesForBusinessentity = staticRuleNameCacheForBusinessEntity.get(businessEntityDescriptor);
        } else {
            // Iterables.filter is lazy: the predicate, including its Class.forName call, runs for
            // each annotated class only while the loop below iterates.
            Iterable<Class<?>> ruleContainers = Iterables.filter(ScannerUtils.getClassesWithAnnotation(UIRuleContainer.class, getClass().getClassLoader()),
                new Predicate<Class<?>>() {
                    @Override
                    public boolean apply(Class<?> containerClass) {
                        Class<?> businessEntityJavaClass;
                        try {
                            businessEntityJavaClass = Class.forName(businessEntityDescriptor.getJavaType());
                        } catch (ClassNotFoundException e) {
                            throw new BaseException(e);
                        }
                        // Matches when the declared businessEntityClass equals the entity's Java
                        // type or is a superclass or interface of it, so a container declared for
                        // a base class also serves every subclass entity.
                        return containerClass.getAnnotation(UIRuleContainer.class).businessEntityClass().isAssignableFrom(businessEntityJavaClass);
                    }
                });
            for (Class<?> ruleContainer : ruleContainers) {
                List<Method> ruleMethods = ScannerUtils.findMethods(ruleContainer, UIRule.class);
                if (!ruleMethods.isEmpty()) {
                    // Created only for containers that have rule methods; this one instance is
                    // shared by all rule methods of the container.
                    Object ruleContainerInstance = BeanUtils.instantiate(ruleContainer);
                    for (Method ruleMethod : ruleMethods) {
                        UIRule rule = ruleMethod.getAnnotation(UIRule.class);
                        // Names must be unique across all matching containers of the entity,
                        // supertype containers included; a second method with the same name aborts
                        // the scan with a BaseException and nothing is cached.
                        WebdpRuleDescriptor staticRuleDescriptor = Iterables.find(staticRulesForBusinessentity, new FindByRuleNamePredicate(rule.name()), null);
                        if (staticRuleDescriptor != null) {
                            throw new BaseException("The rule '" + rule.name() + "' already exists with this name for BusinessEntity" + businessEntityDescriptor.getReferenceName());
                        }
                        staticRuleDescriptor = new WebdpRuleDescriptor(rule.name(), rule.univ(), new StaticRuleFactory(staticRuleDescriptor, ruleContainerInstance, ruleMethod));
                        staticRulesForBusinessentity.add(staticRuleDescriptor);
                    }
                }
            }
            // Later calls get the multimap's collection for this key, not this list.
            staticRuleNameCacheForBusinessEntity.putAll(businessEntityDescriptor, staticRulesForBusinessentity);
        }
        return staticRulesForBusinessentity;
    }

    /**
     * Return with the static rule descriptor for the given rule name and businessEntity.
     *
     * @param businessEntityDescriptor businessEntity to scan
     * @param ruleName name of the rule
     * @return the rule descriptor, or null if not found
     */
    WebdpRuleDescriptor getStaticRuleByBusinessEntityAndName(BusinessEntityDescriptor businessEntityDescriptor, String ruleName) {
        // Goes through the synchronized scan, so the first name lookup for an entity fills the
        // cache; returns null when no rule has the name.
        WebdpRuleDescriptor ruleDescriptor = Iterables.find(getStaticRulesForBusinessEntity(businessEntityDescriptor), new FindByRuleNamePredicate(ruleName), null);
        return ruleDescriptor;
    }

}
