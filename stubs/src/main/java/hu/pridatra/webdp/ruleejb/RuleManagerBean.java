package hu.pridatra.webdp.ruleejb;

import hu.pridatra.webdp.api.rule.RuleManager;
import hu.pridatra.webdp.api.rule.RuleManagerRemote;
import hu.pridatra.webdp.ruleejb.exception.KnowledgeBaseBuildException;

import java.util.List;
import java.util.regex.Pattern;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * Stand-in for the rule engine module's RuleManager, a knowledge-base (DRL) rule engine that cannot be
 * had here. It lets the project's calls run: rule texts are checked only for the
 * "rule ... when ... then ... end" frame, facts are their own fact types, and firing hands the facts
 * back in the out list without running any rule.
 */
@Stateless
@Local(RuleManager.class)
@Remote(RuleManagerRemote.class)
public class RuleManagerBean implements RuleManager {

    private static final Pattern RULE = Pattern.compile("(?s).*\\brule\\s+\\S.*?\\bwhen\\b.*?\\bthen\\b.*?\\bend\\b.*");

    @Override
    public void loadKnowledgeBase(List<String> urls, List<String> paths, List<String> rawData) throws KnowledgeBaseBuildException {
        if (rawData != null) {
            for (String rule : rawData) {
                check(rule);
            }
        }
    }

    @Override
    public Object getFactType(Object fact) {
        return fact;
    }

    @Override
    public void fireRule(String ruleName, List<? extends Object> facts, List<Object> outObjHolder) {
        outObjHolder.addAll(facts);
    }

    @Override
    public void validateRule(String urlName, List<String> pathName, List<String> listead) throws KnowledgeBaseBuildException {
        check(urlName);
    }

    private static void check(String rule) throws KnowledgeBaseBuildException {
        if (rule == null || !RULE.matcher(rule).matches()) {
            throw new KnowledgeBaseBuildException("Rule must have the form: rule \"name\" when ... then ... end");
        }
    }
}
