/*
 * Maps MVEL property reads and writes onto a DynamicWSMessage by name, so a field accessed on a
 * message in an expression goes to the message's get and set methods.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.webservice.DynamicWSMessage;

import org.mvel2.integration.PropertyHandler;
import org.mvel2.integration.VariableResolverFactory;

public class WSMessagePropertyHandler implements PropertyHandler {

    public WSMessagePropertyHandler() {
        super();
    }

    public Object getProperty(String name, Object contextObj, VariableResolverFactory variableFactory) {
        // A context that is not a DynamicWSMessage makes this cast throw ClassCastException.
        DynamicWSMessage wsMessage = (DynamicWSMessage)contextObj;
        return wsMessage.get(name);
    }

    public Object setProperty(String name, Object contextObj, VariableResolverFactory variableFactory, Object value) {
        DynamicWSMessage wsMessage = (DynamicWSMessage)contextObj;
        wsMessage.set(name, value);
        // Returns the assigned value itself, not anything read back from the message.
        return value;
    }
}
