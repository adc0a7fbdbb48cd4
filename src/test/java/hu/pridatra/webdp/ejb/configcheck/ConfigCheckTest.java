/*
 * Runs a configuration check over module wdp and inspects the result items it stores. The test
 * saves a code base whose display name is its own plain name, plus a WS rule mapping whose message
 * type is that name. It then runs ConfigCheckManagerBean.execute on a new check entity and queries
 * the stored items with JPQL through CrudManagerBean. Finally it runs the same saved check again
 * and expects the same number of items, so a rerun replaces the earlier items instead of adding to
 * them.
 */
package hu.pridatra.webdp.ejb.configcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.codelist.CodeListManagerRemote;
import hu.pridatra.webdp.api.configCheck.ConfigCheckManagerRemote;
import hu.pridatra.webdp.api.webservice.WebdpWebServiceManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.ejb.ruledata.RuleDataManagerTest;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.configCheck.ConfigCheckEntity;
import hu.pridatra.webdp.model.configCheck.ConfigCheckResultSeverity;
import hu.pridatra.webdp.model.configCheck.ConfigCheckResultValidationType;
import hu.pridatra.webdp.model.rule.WSRuleMapping;
import hu.pridatra.webdp.model.user.User;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigCheckTest {

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
    }

    @Test
    public void codeBaseWithoutReferencesOrNameIsReportedAndRerunReplacesTheItems() throws Exception {
        BusinessModuleManagerRemote modules = WebdpContainer.remote("BusinessModuleManagerBean");
        CodeListManagerRemote codes = WebdpContainer.remote("CodeListManagerBean");
        String name = "cc" + System.nanoTime();
        // The code and the display name are both the generated name. The display name is therefore
        // not a universal-language id, which is what produces the ERROR item checked below.
        CodeBase codeBase = new CodeBase(name, name);
        codeBase.setModule(modules.getByName("wdp"));
        codeBase.setFieldType(CodeBase.CodeBaseFieldType.StringField);
        codeBase = codes.saveCodeBase(codeBase, new MethodExecutionContext(User.SYSTEM_USER));

        // WS rule mappings are walked with module wdp too
        WSRuleMapping mapping = new WSRuleMapping();
        mapping.setMessageType(name);
        // The rule is a WS handler on wdp/CodeBase that returns 1, and the mapping's message type
        // equals the code base name. The code base is still expected to be reported as
        // unreferenced.
        mapping.setWsRule(RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.WSHANDLER, "return 1;")));
        WebdpWebServiceManagerRemote ws = WebdpContainer.remote("WebdpWebServiceManagerBean");
        ws.saveWsRuleMapping(mapping, new MethodExecutionContext(User.SYSTEM_USER));

        ConfigCheckEntity check = new ConfigCheckEntity();
        check.setReferenceName(name);
        check.setDisplayNameUniv(name);
        check.setModule(modules.getByName("wdp"));
        // Languages are given as a quoted list, here holding only 'en'.
        check.setLanguages("'en'");
        ConfigCheckManagerRemote checker = WebdpContainer.remote("ConfigCheckManagerBean");
        // execute returns the saved check entity, and its id is the key the result items are
        // queried by.
        ConfigCheckEntity saved = checker.execute(check, new MethodExecutionContext(User.SYSTEM_USER));

        CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
        // Each returned row is an Object array holding the validated entity id, the severity and
        // the validation type, for the items of one check.
        String items = "select i.validatedEntityId, i.severity, i.validationType from ConfigCheckResultItemEntity i where i.configCheckEntity.id = ?1";
        List<?> first = crud.runJPQLQuery(items, saved.getId());
        String codeBaseId = codeBase.getId();
        // Severity and validation type are enum constants, so == compares them. A WARNING of type
        // UNREFERENCED is expected for the new code base.
        assertTrue(first.stream().map(o -> (Object[]) o).anyMatch(row -> codeBaseId.equals(row[0])
                && row[1] == ConfigCheckResultSeverity.WARNING && row[2] == ConfigCheckResultValidationType.UNREFERENCED));
        // its display name is no universal-language id
        assertTrue(first.stream().map(o -> (Object[]) o).anyMatch(row -> codeBaseId.equals(row[0])
                && row[1] == ConfigCheckResultSeverity.ERROR && row[2] == ConfigCheckResultValidationType.DELETED_REFERENCE));

        // The check is run again on the saved entity. An equal count, for example N items before
        // and N after rather than 2N, shows that the old items were replaced.
        checker.execute(saved, new MethodExecutionContext(User.SYSTEM_USER));
        assertEquals(first.size(), crud.runJPQLQuery(items, saved.getId()).size());
    }
}
