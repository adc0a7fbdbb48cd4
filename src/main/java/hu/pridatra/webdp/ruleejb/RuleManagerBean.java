/*
 * Wraps Drools so that knowledge bases can be built from DRL and their rules fired by name.
 * loadKnowledgeBase builds a KieBase from DRL found at URLs, in class path resources and in raw
 * text, and keeps it in a static field that every bean instance shares. fireRule runs one named
 * rule against the given facts in a fresh session on that base, so a base must have been loaded
 * first. validateRule goes through the same build step but throws the result away.
 */
package hu.pridatra.webdp.ruleejb;

import hu.pridatra.webdp.api.rule.RuleManager;
import hu.pridatra.webdp.api.rule.RuleManagerRemote;
import hu.pridatra.webdp.ruleejb.exception.FiringRulesFailedException;
import hu.pridatra.webdp.ruleejb.exception.KnowledgeBaseBuildException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.kie.api.KieBase;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.internal.builder.CompositeKnowledgeBuilder;
import org.kie.internal.builder.KnowledgeBuilder;
import org.kie.internal.builder.KnowledgeBuilderFactory;
import org.kie.internal.io.ResourceFactory;

/**
 * Drools implementation of the <code>RuleManager</code> interface: builds knowledge bases from DRL
 * and fires their rules.
 */
@Stateless
@Local(RuleManager.class)
@Remote(RuleManagerRemote.class)
public class RuleManagerBean implements RuleManager {

    /**
     * The knowledge base loaded last, shared by every bean instance.
     */
    private static volatile KieBase knowledgeBase;

    @Override
    public void loadKnowledgeBase(List<String> urls, List<String> paths, List<String> rawData) throws KnowledgeBaseBuildException {
        // The field is assigned only after build returns, so a failed build leaves the previously
        // loaded base in use.
        knowledgeBase = build(urls, paths, rawData);
    }

    @Override
    public Object getFactType(Object fact) {
        // Returns its argument unchanged.
        return fact;
    }

    @Override
    public void fireRule(String ruleName, List<? extends Object> facts, List<Object> outObjHolder) throws FiringRulesFailedException {
        // The volatile field is read once into a local, so a load running at the same time cannot
        // swap the base partway through this call.
        KieBase kieBase = knowledgeBase;
        if (kieBase == null) {
            throw new FiringRulesFailedException("No knowledge base is loaded");
        }
        // Each call gets its own session, so facts never carry over from one call to the next.
        KieSession session = kieBase.newKieSession();
        try {
            for (Object fact : facts) {
                session.insert(fact);
            }
            // The caller's output objects go into working memory too, so rules can match and
            // change them.
            for (Object out : outObjHolder) {
                session.insert(out);
            }
            // The agenda filter lets only matches of the rule with exactly this name fire; if no
            // rule has the name, nothing fires.
            session.fireAllRules(match -> match.getRule().getName().equals(ruleName));
            // The holder is refilled with every object in working memory after firing: the input
            // facts, the output objects and anything the rule inserted.
            outObjHolder.clear();
            outObjHolder.addAll(session.getObjects());
        } catch (RuntimeException e) {
            throw new FiringRulesFailedException("Firing rule " + ruleName + " failed: " + e.getMessage(), e);
        } finally {
            // Disposing in finally frees the session on success and on failure alike.
            session.dispose();
        }
    }

    /**
     * Builds the rule text together with the functions and the fact type declarations; the result is not kept.
     */
    @Override
    public void validateRule(String ruleContent, List<String> functions, List<String> factTypes) throws KnowledgeBaseBuildException {
        // The DRL list is ordered fact type declarations, then functions, then the rule text last.
        List<String> drl = new ArrayList<String>(factTypes);
        drl.addAll(functions);
        drl.add(ruleContent);
        build(null, null, drl);
    }

    /**
     * A null list among urls, paths and rawData is skipped. All resources go into one batch, so
     * they are compiled together.
     */
    private static KieBase build(List<String> urls, List<String> paths, List<String> rawData) throws KnowledgeBaseBuildException {
        KnowledgeBuilder builder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        CompositeKnowledgeBuilder batch = builder.batch();
        if (urls != null) {
            for (String url : urls) {
                batch.add(ResourceFactory.newUrlResource(url), ResourceType.DRL);
            }
        }
        if (paths != null) {
            for (String path : paths) {
                // Class path resources are resolved through this class's loader.
                batch.add(ResourceFactory.newClassPathResource(path, RuleManagerBean.class.getClassLoader()), ResourceType.DRL);
            }
        }
        if (rawData != null) {
            for (String drl : rawData) {
                batch.add(ResourceFactory.newByteArrayResource(drl.getBytes(StandardCharsets.UTF_8)), ResourceType.DRL);
            }
        }
        try {
            // Runtime exceptions thrown during the build are rethrown as the checked
            // KnowledgeBaseBuildException.
            batch.build();
        } catch (RuntimeException e) {
            throw new KnowledgeBaseBuildException(e.getMessage(), e);
        }
        // DRL compile errors do not throw but are collected in the builder, so they have to be
        // checked here before a base is made.
        if (builder.hasErrors()) {
            throw new KnowledgeBaseBuildException(builder.getErrors().toString());
        }
        return builder.newKieBase();
    }
}
