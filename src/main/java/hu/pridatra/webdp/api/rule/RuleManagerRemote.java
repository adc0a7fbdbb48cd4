package hu.pridatra.webdp.api.rule;

import hu.pridatra.webdp.ruleejb.exception.FiringRulesFailedException;
import hu.pridatra.webdp.ruleejb.exception.KnowledgeBaseBuildException;

import java.util.List;

/**
 * Results come back through an out-parameter list rather than a return value.
 */
public interface RuleManagerRemote {

    /**
     * Loads the knowledge base from multiple sources.
     *
     * @param urls    A list of URLs to DRL files.
     * @param paths   A list of paths to DRL files. Paths must represent the path of a resource.
     * These paths must be available in the runtime classpath.
     * @param rawData A list of raw DRL data.
     */
    public void loadKnowledgeBase(final List<String> urls, final List<String> paths, final List<String> rawData)
        throws KnowledgeBaseBuildException;


    /**
     * Returns the object inserted into the session as a fact type.
     *
     * @param fact the object inserted into the session as a fact type.
     * @return the object getting back from the session
     */
    public Object getFactType(Object fact) throws FiringRulesFailedException;


    /**
     * Fires a rule with the given parameters
     *
     * @param ruleName       the rule name to be executed
     * @param facts          the fact objects related to the rule
     * @param outObjHolder A list which will be overriden and the fact objects will be contained in it.
     * This wrapping mechanism enables the EJB to return objects.
     * @throws FiringRulesFailedException
     */
    public void fireRule(String ruleName, List<? extends Object> facts, List<Object> outObjHolder)
        throws FiringRulesFailedException;

    /**
     * Throws KnowledgeBaseBuildException, the same as loadKnowledgeBase. Unlike loadKnowledgeBase,
     * its first argument is a single String.
     */
    public void validateRule(String urlName, List<String> pathName, List<String> listead)
        throws KnowledgeBaseBuildException;
}
