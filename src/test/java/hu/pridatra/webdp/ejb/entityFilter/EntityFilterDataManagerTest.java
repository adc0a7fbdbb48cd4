/*
 * Exercises the entity filter data manager: technical filters written as expression strings and
 * tabular filters built from conditions serialized to XML are turned into a query expression plus
 * a parameter map, entities are checked against filters, per-user filter settings are stored and
 * removed, and several owners are combined. setUp looks up the bean and the admin user's id once
 * for all tests. Every check of filter output passes that admin id, so user references inside a
 * filter resolve to the admin's data.
 */
package hu.pridatra.webdp.ejb.entityFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManagerRemote;
import hu.pridatra.webdp.api.entityFilter.EntityFilterEntityOwner;
import hu.pridatra.webdp.api.entityFilter.FilterExpressionOwner;
import hu.pridatra.webdp.api.entityFilter.FilterStringOwner;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.FilterEntityType;
import hu.pridatra.webdp.model.rule.decisiontable.model.BusinessEntityDescriptorItemVariable;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.Operator;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class EntityFilterDataManagerTest {

    private static EntityFilterDataManagerRemote manager;
    private static Long adminId;

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        manager = WebdpContainer.remote("EntityFilterDataManagerBean");
        adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
    }

    @Test
    public void technicalFilterGivesExpressionWithUserParameterResolved() throws Exception {
        EntityFilterEntity filter = new EntityFilterEntity();
        filter.setReferenceName("ownfilter");
        filter.setDisplayNameUniv("wdp/ownfilter");
        filter.setFilterType(FilterEntityType.TECHNICAL);
        // The $user.loginName reference is resolved for the user passed in, which shows up below
        // as a "user_loginName" parameter holding "admin".
        filter.setFilterContent("referenceName == $user.loginName");
        filter.setBusinessEntityDescriptor(WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CodeBase"));
        EntityFilterEntity saved = manager.saveEntityFilter(filter, new MethodExecutionContext(User.SYSTEM_USER));

        Pair<Expression, Map<String, Object>> result = manager.createFilterExpressions(saved, adminId);
        assertEquals(Collections.singletonMap("user_loginName", "admin"), result.getSecond());
        assertTrue(result.getFirst().toString(), result.getFirst().toString().contains("referenceName"));
    }

    @Test
    public void technicalFilterRejectsAnEntityThatDoesNotMatch() {
        List<FilterExpressionOwner> owners = Arrays.<FilterExpressionOwner> asList(
                new FilterStringOwner("filterowner", "referenceName == 'OPEN'", null, "wdp/CodeBase", "wdp/filternotOpen"));
        CodeBase codeBase = new CodeBase();
        codeBase.setReferenceName("CLOSED");
        // "CLOSED" fails the filter and gives a message; "OPEN" passes and gives an empty list.
        assertEquals("wdp/filternotOpen", manager.validateByEntityFilters(owners, codeBase, adminId).get(0).getMessageUnivId());

        codeBase.setReferenceName("OPEN");
        assertTrue(manager.validateByEntityFilters(owners, codeBase, adminId).isEmpty());
    }

    @Test
    public void userFilterSettingIsKeptUntilRemovedForTheUser() {
        // The settings are keyed by user id, page, list and index; 9021 is not looked up as a real
        // user.
        manager.storeUserFilterSetting(9021L, "filterpage", "filterlist", 0, Arrays.asList("f1", "f2"));
        assertEquals(Arrays.asList("f1", "f2"), manager.getUserFilterSetting(9021L, "filterpage", "filterlist", 0));

        // Removing by user id drops the stored setting, so the same lookup then returns null.
        manager.removeUserFilterSettings(9021L);
        assertNull(manager.getUserFilterSetting(9021L, "filterpage", "filterlist", 0));
    }

    @Test
    public void tabularFilterGivesParameterAndRejectsAnEntityThatDoesNotMatch() throws Exception {
        EntityFilterEntity saved = manager.saveEntityFilter(tabular("filtertabular", "OPEN"), new MethodExecutionContext(User.SYSTEM_USER));

        // The single condition of the saved filter gives one parameter, param_1_0, holding the
        // compared value.
        assertEquals(Collections.singletonMap("param_1_0", "OPEN"), manager.createFilterExpressions(saved, adminId).getSecond());

        List<FilterExpressionOwner> owners = Arrays.<FilterExpressionOwner> asList(new EntityFilterEntityOwner(saved));
        CodeBase codeBase = new CodeBase();
        codeBase.setReferenceName("CLOSED");
        // A failing tabular condition is reported against the field it tests, referenceName.
        assertEquals("referenceName", manager.validateByEntityFilters(owners, codeBase, adminId).get(0).getFieldName());
        codeBase.setReferenceName("OPEN");
        assertTrue(manager.validateByEntityFilters(owners, codeBase, adminId).isEmpty());
    }

    /** A filter of wdp/CodeBase: referenceName equals the value. */
    private static EntityFilterEntity tabular(String name, String referenceName) throws Exception {
        EntityFilterEntity filter = new EntityFilterEntity();
        filter.setReferenceName(name);
        filter.setDisplayNameUniv("wdp/" + name);
        filter.setFilterType(FilterEntityType.TABULAR);
        // The single condition is wrapped in an ArrayList and serialized with EntityUtils.toXml to
        // become the filter's condition list.
        filter.setConditionListXml(EntityUtils.toXml(new ArrayList<>(Arrays.asList(new Condition(
                new BusinessEntityDescriptorItemVariable("wdp/CodeBase", "referenceName", Operator.EQUALS), referenceName)))));
        filter.setBusinessEntityDescriptor(WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CodeBase"));
        return filter;
    }

    @Test
    public void filtersOfSeveralOwnersKeepTheirOwnParameters() throws Exception {
        Map<String, Object> expected = new HashMap<>();
        // Each owner's parameter gets its own middle number, 2 for the first and 3 for the second,
        // so the two conditions on the same field do not overwrite each other in the map.
        expected.put("param_2_0", "OPEN");
        expected.put("param_3_0", "CLOSED");
        // The tabular filters are passed unsaved, straight from the helper, and only the parameter
        // map is compared.
        assertEquals(expected, manager.createFilterExpressionsFromMultipleOwners(Arrays.<FilterExpressionOwner> asList(
                new EntityFilterEntityOwner(tabular("filterfirst", "OPEN")), new EntityFilterEntityOwner(tabular("filtersecond", "CLOSED"))), adminId).getSecond());
    }
}
