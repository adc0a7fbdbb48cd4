/*
 * Bridges business entities and the rule engine component. fireRule turns each entity holder into
 * a fact type instance through RuleManager, then fires the named rule on those instances, and
 * output lands in the caller's result list. validateRule first renders every registered business
 * entity descriptor as a textual fact type declaration. Field types come from getters for STATIC
 * items and from the field type provider for DYNAMIC items, and RuleManager then validates the
 * rule against those declarations. RuleManager is looked up through EJBHelper at each use, while
 * the injected managers supply descriptors, their items and dynamic field types.
 */
package hu.pridatra.webdp.ejb.rule;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.rule.RuleManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.ejb.rule.exception.RuleValidationException;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.ruleejb.exception.KnowledgeBaseBuildException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the <code>BusinessEntityRuleManager</code> interface.
 *
 */
@SuppressWarnings("unused")
@Stateless
@Local(BusinessEntityRuleManager.class)
@Remote(BusinessEntityRuleManagerRemote.class)
public class BusinessEntityRuleManagerBean implements BusinessEntityRuleManager {
    @EJB
    private RuleDataManager ruleDataManager;
    /**
     * Supplies the descriptor list for validation and the items of each descriptor when
     * declarations are built.
     */
    @EJB
    private BusinessEntityManager businessEntityManager;
    /**
     * Resolves the Java type of DYNAMIC descriptor items while declarations are built.
     */
    @EJB
    private FieldTypeProviderManager fieldTypeProviderManager;

    private static final Logger LOG = LoggerFactory.getLogger(BusinessEntityRuleManagerBean.class);

	/* (non-Javadoc)
     * @see hu.pridatra.webdp.ejb.rule.BusinessEntityRuleManager#fireRule(java.lang.String, java.util.List, java.util.List)
	 */
    @Override
    public void fireRule(String rule, List<? extends BusinessEntityHolder> entities, List<Object> result) {
        // convert entity into fact type instances
        List<Object> factTypeInstances = new LinkedList<Object>();
        Map<BusinessEntityHolder, Object> entitiesFactInstances = new LinkedHashMap<BusinessEntityHolder, Object>();
        for (BusinessEntityHolder entity : entities) {
            Object factTypeInstance = entity;

            // TODO refactor
            factTypeInstance = ((RuleManager) EJBHelper.getInstance().getEjb(RuleManager.class)).getFactType(entity);
            // factTypeInstances keeps the order of the input entities; an empty entity list still
            // fires the rule, with no facts.
            factTypeInstances.add(factTypeInstance);
            entitiesFactInstances.put(entity, factTypeInstance);
        }

        // fire rule
        ((RuleManager) EJBHelper.getInstance().getEjb(RuleManager.class)).fireRule(rule, factTypeInstances, result);

        // TODO update entities which are modified
        // TODO request to collect out parameter
    }

    /**
     * Builds one declaration string per descriptor, e.g. javaType com.x.Loan with a STATIC item
     * amount whose getter returns java.math.BigDecimal gives "package com.x declare
     * drools.com.x.Loan amount : java.math.BigDecimal end".
     */
    @SuppressWarnings("unchecked")
    private List<String> createFactTypesFromObjects(List<BusinessEntityDescriptor> businessEntityDescriptors) throws ClassNotFoundException, SecurityException,
            NoSuchFieldException {
        List<String> result = new ArrayList<String>();
        
        for (BusinessEntityDescriptor businessEntityDescriptor : businessEntityDescriptors) {
            // An unknown javaType makes Class.forName throw ClassNotFoundException, which
            // validateRule turns into RuleValidationException.
            Class<?> clazz = Class.forName(businessEntityDescriptor.getJavaType());
            
            // The declaration header uses the package of the loaded class, while the declared name
            // prefixes the full javaType.
            String pack = clazz.getPackage().getName();        
            String factTypePackageName = "package " + pack;
            // TODO remove drools package
            String factType = factTypePackageName + " " + "declare" + " " + "drools" + "." + businessEntityDescriptor.getJavaType();
    
            // Items are fetched per descriptor by its id, and their order fixes the order of
            // fields in the declaration.
            for (BusinessEntityDescriptorItem item : businessEntityManager.getBusinessEntityItems(businessEntityDescriptor.getId())) {
                switch (item.getType()) {
                    case STATIC:
                        // TODO set relation type's id
                        Method method;
                        try {
                            // getMethod finds only public no-argument methods, inherited ones
                            // included; the name is "get" plus firstLetterUpper of the reference
                            // name.
                            method = clazz.getMethod("get" + StringUtils.firstLetterUpper(item.getReferenceName()));
                            factType += " " + item.getReferenceName() + " : " + method.getReturnType().getName();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }
    
                        break;
                    case DYNAMIC:
                        // DYNAMIC items take their field type from the provider rather than from
                        // reflection on the class.
                        factType += " " + item.getReferenceName() + " : " + fieldTypeProviderManager.getFieldJavaType(item).getName();
                        break;
                    // Any other item type adds no field to the declaration.
                    default:
                        break;
                }
            }
            // Every declaration is closed with "end" even when no fields were added, so the result
            // has one entry per descriptor in descriptor order.
            factType += " " + "end";
            result.add(factType);     
        }
        
             
        return result;
    }

	/* (non-Javadoc)
     * @see hu.pridatra.webdp.ejb.rule.BusinessEntityRuleManager#validateRule(java.lang.String)
	 */
    @Override
    public void validateRule(String ruleContent) throws RuleValidationException {
        // No function definitions are passed along, so validation sees only the rule text and the
        // fact type declarations.
        List<String> functions = Lists.newArrayList();
        try {
            // Declarations are rebuilt from all registered descriptors on each call, so descriptor
            // changes take effect on the next validation.
            List<String> facttype = createFactTypesFromObjects(businessEntityManager.getAllBusinessEntity());
            ((RuleManager) EJBHelper.getInstance().getEjb(RuleManager.class)).validateRule(ruleContent, functions, facttype);
        } catch (KnowledgeBaseBuildException e) {
            // Knowledge base build failures and reflection errors become RuleValidationException.
            throw new RuleValidationException("validation error: " + e.getMessage());
        } catch (SecurityException e) {
            // SecurityException can come from the getter lookup; each wrapper carries only
            // "validation error: " plus the cause's message.
            throw new RuleValidationException("validation error: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            throw new RuleValidationException("validation error: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            throw new RuleValidationException("validation error: " + e.getMessage());
        }
    }


}
