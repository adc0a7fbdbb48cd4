/*
 * Saves rules on the CommentEntity descriptor as the admin user, then fires them by name against
 * unsaved comments through the remote executor. The tests check a logical rule's boolean result,
 * the refusal to fire a rule not marked runnable, the error list of a validation rule, the updated
 * entity returned by a calculation rule, and the check of content that does not compile. Each test
 * prepares the container and looks up the beans itself, because the class has no @BeforeClass.
 */
package hu.pridatra.webdp.ejb.ruleexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.ruledata.RuleDataManagerRemote;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutorRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.exception.RuleNotRunnableException;
import hu.pridatra.webdp.model.validation.ValidationResult;

import java.io.Serializable;
import java.util.List;

import javax.ejb.EJBException;

import org.junit.Test;

public class RuleExecutorTest {

    @Test
    public void storedLogicalRuleIsFiredOnTheEntity() throws Exception {
        WebdpContainer.initialized();
        // Both the save and the firing context run as the admin user, found by login name.
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        // nanoTime makes the name unique for each run, because rules stay in the store.
        String name = "executor" + System.nanoTime();
        // The content is a single expression over mainEntity, the object the rule is fired on.
        RuleEntity rule = new RuleEntity(name, name, null, "mainEntity.comment == 'yes'",
                WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CommentEntity"));
        rule.setType(RuleType.LOGICAL);
        rule.setRunnable(true);
        WebdpContainer.<RuleDataManagerRemote> remote("RuleDataManagerBean").saveRule(rule, new MethodExecutionContext(adminId));

        CommentEntity comment = new CommentEntity();
        // The comment is never saved. It only carries the descriptor id the rule was stored under,
        // and a comment text.
        comment.setBusinessEntityDescriptorId("wdp/CommentEntity");
        comment.setComment("yes");
        RuleExecutorRemote rules = WebdpContainer.remote("RuleExecutorBean");

        assertEquals(Boolean.TRUE, rules.fireRule(name, comment, new RuleFiringContextImpl(adminId)));
        comment.setComment("no");
        // The same rule gives FALSE once the field no longer matches, so the result follows the
        // entity passed in and is not fixed at save time.
        assertEquals(Boolean.FALSE, rules.fireRule(name, comment, new RuleFiringContextImpl(adminId)));
    }

    @Test
    public void ruleNotMarkedRunnableIsNotFired() throws Exception {
        WebdpContainer.initialized();
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        String name = "executoroff" + System.nanoTime();
        RuleEntity rule = new RuleEntity(name, name, null, "true",
                WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CommentEntity"));
        // setRunnable is left out, so the stored rule is not runnable.
        rule.setType(RuleType.LOGICAL);
        WebdpContainer.<RuleDataManagerRemote> remote("RuleDataManagerBean").saveRule(rule, new MethodExecutionContext(adminId));
        CommentEntity comment = new CommentEntity();
        comment.setBusinessEntityDescriptorId("wdp/CommentEntity");

        try {
            WebdpContainer.<RuleExecutorRemote> remote("RuleExecutorBean").fireRule(name, comment, new RuleFiringContextImpl(adminId));
            fail("a rule not marked runnable was fired");
        } catch (EJBException expected) {
            // The RuleNotRunnableException reaches the client only inside an EJBException, so the
            // test looks for its class name in the exception text.
            assertTrue(String.valueOf(expected), String.valueOf(expected).contains(RuleNotRunnableException.class.getName()));
        }
    }

    /**
     * Saves a runnable rule of the given type on CommentEntity and returns its name, which is all
     * that fireRule needs. The name adds the type and nanoTime, for example executorVALIDATION
     * plus a number.
     */
    private static String saveRule(Long adminId, RuleType type, String content) throws Exception {
        String name = "executor" + type + System.nanoTime();
        RuleEntity rule = new RuleEntity(name, name, null, content,
                WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CommentEntity"));
        rule.setType(type);
        rule.setRunnable(true);
        WebdpContainer.<RuleDataManagerRemote> remote("RuleDataManagerBean").saveRule(rule, new MethodExecutionContext(adminId));
        return name;
    }

    @Test
    public void validationRuleReportsItsErrorsAndCalculationRuleSetsFields() throws Exception {
        WebdpContainer.initialized();
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        // The rule adds one error, with message id executor/empty, when the comment is null.
        String validation = saveRule(adminId, RuleType.VALIDATION, "if (mainEntity.comment == null) { addError('executor/empty', 'comment') }");
        String calculation = saveRule(adminId, RuleType.CALCULATION, "mainEntity.comment = 'calculated'");
        CommentEntity comment = new CommentEntity();
        comment.setBusinessEntityDescriptorId("wdp/CommentEntity");
        RuleExecutorRemote rules = WebdpContainer.remote("RuleExecutorBean");

        // A validation rule returns its list of ValidationResult. A new comment has no text, so
        // exactly one error is expected.
        List<?> errors = (List<?>) rules.<Serializable> fireRule(validation, comment, new RuleFiringContextImpl(adminId));
        assertEquals(1, errors.size());
        assertEquals("executor/empty", ((ValidationResult) errors.get(0)).getValidationMessageUnivId());

        // A calculation rule returns the entity it changed. The test reads the field from that
        // returned object, not from the comment it sent.
        CommentEntity calculated = rules.fireRule(calculation, comment, new RuleFiringContextImpl(adminId));
        assertEquals("calculated", calculated.getComment());
        // Once the calculation has set the comment, the same validation rule returns an empty
        // list.
        assertTrue(((List<?>) rules.<Serializable> fireRule(validation, calculated, new RuleFiringContextImpl(adminId))).isEmpty());
    }

    @Test
    public void ruleThatDoesNotCompileIsReported() throws Exception {
        WebdpContainer.initialized();
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        String name = "executorbroken" + System.nanoTime();
        // The content ends in an open parenthesis, so it cannot compile.
        RuleEntity rule = new RuleEntity(name, name, null, "mainEntity.comment == (",
                WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CommentEntity"));
        rule.setType(RuleType.LOGICAL);
        rule.setRunnable(true);

        // The rule is checked without being saved, and a result that is not null is taken as the
        // reported compile problem.
        assertNotNull(WebdpContainer.<RuleExecutorRemote> remote("RuleExecutorBean").validateDynamicRule(rule, new RuleFiringContextImpl(adminId)));
    }
}
