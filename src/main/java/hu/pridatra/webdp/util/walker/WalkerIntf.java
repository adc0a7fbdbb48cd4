package hu.pridatra.webdp.util.walker;

import java.io.Serializable;

/**
 * Bejáró a komponens összetett objektum elemein
 * 
 */
public interface WalkerIntf<VISITABLE, RESULT, VISITOR extends VisitorIntf<RESULT, VISITABLE>> extends Serializable {

    /**
     * The type of the result object is the type parameter of the visitor: {@code <RESULT, VISITABLE>}
     * 
     * @param visitable
     * @param visitor
     * @return a {@code visitor} által meglátogatott elemek iterálásának eredménye
     */
    RESULT walk(VISITABLE visitable, final VISITOR visitor);
}
