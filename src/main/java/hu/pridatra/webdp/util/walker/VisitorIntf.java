package hu.pridatra.webdp.util.walker;

import java.io.Serializable;
import java.util.Stack;

/**
 * Passed the same stack that the walker mutates, holding the ancestors of the visited element.
 */
public interface VisitorIntf<RESULT, VISITABLE> extends Serializable {

    /**
     * tetszőleges feldolgozást vagy műveletet, elvégez a {@code visitable} elemén
     * 
     * @param visitable
     * @param stack
     *            - az elem tetszőleges, adott szempont szerinti hierarchiában elfoglalt helyével kapcsolatos adatokat tartalmazza
     * @throws InterruptChildVisitException
     *             gyereke a Visitable meglátogatásának meg kell szakadni
     * @throws InterruptWalkException
     *             a teljes bejárás megszakítása
     */
    void visit(VISITABLE visitable, Stack<VISITABLE> stack) throws InterruptWalkException, InterruptChildVisitException;

    /**
     * visszaadja a műveletek eredményét
     * 
     * @return
     */
    RESULT getResult();
}
