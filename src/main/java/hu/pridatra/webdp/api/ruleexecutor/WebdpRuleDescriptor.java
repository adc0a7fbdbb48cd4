package hu.pridatra.webdp.api.ruleexecutor;

import hu.pridatra.webdp.model.rule.WebdpRule;

import java.io.Serializable;

/**
 * Egy egyedi java szabály leíró osztálya. Tartogat egy nevet és egy factory-t
 */
public class WebdpRuleDescriptor implements Serializable {

    /**
     * A szabály neve
     */
    private final String name;
    /**
     * A szabály azonosítója
     */
    private final long univ;

    /**
     * A szabály példányosítására szolgáló factory-ra mutató referencia
     */
    private final WebdpRuleFactory ruleFactory;

    /**
     * Nothing is checked here, so a null factory only fails later, when getRuleInstance is called.
     */
    public WebdpRuleDescriptor(String name, long univ, WebdpRuleFactory ruleFactory) {
        this.name = name;
        this.univ = univ;
        this.ruleFactory = ruleFactory;
    }

    public String getName() {
        return name;
    }

    public long getUniv() {
        return univ;
    }

    /**
     * The factory takes Void, so null is the only argument it can get. Whether each call returns a
     * fresh rule depends on the factory.
     */
    public WebdpRule<?> getRuleInstance() {
        return ruleFactory.apply(null);
    }

}
