/*
 * Static entry points that run a walker with a visitor and return the visitor's result. One of
 * them also sets whether the root node is skipped.
 */
package hu.pridatra.webdp.util.walker;

import hu.pridatra.webdp.util.Assert;

public class WalkerUtil {

    private WalkerUtil() {
    }

    public static <RESULT, VISITABLE, VISITOR extends VisitorIntf<RESULT, VISITABLE>> RESULT walk(
            VISITABLE visitable, WalkerIntf<VISITABLE, RESULT, VISITOR> walker, VISITOR visitor) {
        Assert.notNull(walker, "walker must be not null!");
        return walker.walk(visitable, visitor);
    }

    public static <RESULT, VISITABLE, VISITOR extends VisitorIntf<RESULT, VISITABLE>> RESULT walk(
            VISITABLE visitable, AbstractWalker<VISITABLE, RESULT, VISITOR> walker, VISITOR visitor,
            boolean rootVisitableSkipped) {
        Assert.notNull(walker, "walker must be not null!");
        // The skip setting is stored on the walker itself, so it stays in force for later walks
        // with the same instance.
        return walker.setRootVisitableSkipped(rootVisitableSkipped).walk(visitable, visitor);
    }

}
