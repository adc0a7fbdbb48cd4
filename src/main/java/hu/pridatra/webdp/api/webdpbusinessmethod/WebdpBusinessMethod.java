package hu.pridatra.webdp.api.webdpbusinessmethod;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ebből örökítve lehet létrehozni olyan üzleti metódust, melyet state machine hívásokban, vagy resource hívásokban
 * lehet(ne) használni. Publikus hívásokra nem alkalmas!
 */
public abstract class WebdpBusinessMethod<R, P extends Serializable> implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(WebdpBusinessMethod.class);

    /**
     * Has no default; setExecutionContext must be called before execute.
     */
    private MethodExecutionContext executionContext;
    private final String name;
    private UserAuthorizationManager userAuthorizationManager;

    protected WebdpBusinessMethod(String name) {
        this.name = name;
    }

    /**
     * Listeners run in registration order. Duplicates are kept, so a listener added twice runs
     * twice.
     */
    private final List<WebdpBusinessMethodListener<P>> businessMethodBeforeListeners = Lists.newArrayList();
    private final List<WebdpBusinessMethodListener<P>> businessMethodAfterListeners = Lists.newArrayList();

    public String getName() {
        return name;
    }

    /**
     * Ezt Kell implementálni. Átadja a kiinduló üzleti entitást és az eseményből beállított paramétereket
     */
    protected abstract R process(P input);

    /**
     * Üzleti metódus lefuttatása. A végrehajtási környezetet előtte be kell állítani.
     */
    public final R execute(P input) {
        // Only the context is checked; input may be null and is passed to process unchanged.
        Assert.notNull(executionContext, "executionContext must be set before executing the business method!");

        R result = null;
        // execute never runs the listeners. Callers invoke executeBeforeListeners and
        // executeAfterListeners themselves.
        result = process(input);
        return result;
    }

    public void executeBeforeListeners(P input) {
        // The raw listener type passes input unchecked, and an exception from one listener stops
        // the remaining ones.
        for (WebdpBusinessMethodListener businessMethodListener : businessMethodBeforeListeners) {
            businessMethodListener.onBusinessMethod(input);
        }
    }

    public void executeAfterListeners(P input) {
        for (WebdpBusinessMethodListener businessMethodListener : businessMethodAfterListeners) {
            businessMethodListener.onBusinessMethod(input);
        }
    }

    public boolean hasBeforeListener() {
        return businessMethodBeforeListeners.size() > 0;
    }

    public boolean hasAfterListener() {
        return businessMethodAfterListeners.size() > 0;
    }

    /**
     * Ez a metódus meghivása elötti listener beállítására szolgál. Az executeBeforeListeners
     * meghívja a beregisztrált listener onBusinessMethod() metódusát.
     */
    public WebdpBusinessMethod withBusinessMethodBeforeListener(WebdpBusinessMethodListener<P> listener) {
        // The listener is bound to this method; registering it on another method rebinds it to
        // that one.
        listener.setMethod(this);
        businessMethodBeforeListeners.add(listener);
        return this;
    }

    /**
     * Ez a metódus meghivása után futó listener beállítására szolgál. Az executeAfterListeners
     * meghívja a beregisztrált listener onBusinessMethod() metódusát.
     */
    public WebdpBusinessMethod withBusinessMethodAfterListener(WebdpBusinessMethodListener<P> listener) {
        listener.setMethod(this);
        businessMethodAfterListeners.add(listener);
        return this;
    }

    /**
     * Metódus az UI elemek kirajzolására.
     * True -> látható a felületen.
     * False -> nem látható a felületen.
     *
     */
    protected boolean isVisible() {
        return true;
    }

    /**
     * Metódus a UI elemek használatára
     * True -> használható
     * False -> a használata nem lehetséges
     */
    protected boolean isUsable() {
        return true;
    }

    public MethodExecutionContext getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(MethodExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    public void setUserAuthorizationManager(UserAuthorizationManager userAuthorizationManager) {
        this.userAuthorizationManager = userAuthorizationManager;
    }
}
