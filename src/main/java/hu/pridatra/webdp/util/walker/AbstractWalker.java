/*
 * Depth-first walker that sends a visitor over a tree whose children come from the subclass's
 * getNextVisitables. Each node is offered to the visitor before its children. A Stack holds the
 * ancestors of the node being visited. The visitor can cut a subtree short with
 * InterruptChildVisitException or end the whole walk with InterruptWalkException. Either way the
 * visitor's accumulated result is returned.
 */
package hu.pridatra.webdp.util.walker;

import hu.pridatra.webdp.util.Assert;

import java.util.Collection;
import java.util.Stack;

public abstract class AbstractWalker<VISITABLE, RESULT, VISITOR extends VisitorIntf<RESULT, VISITABLE>> implements
        WalkerIntf<VISITABLE, RESULT, VISITOR> {

    /**
     * This flag is instance state that persists across walk calls until it is changed again.
     */
    private boolean rootVisitableSkipped = false;

    @Override
    public final RESULT walk(VISITABLE visitable, VISITOR visitor) {
        Assert.notNull(visitable, "visitable must be not null!");
        Assert.notNull(visitor, "visitor must be not null!");

        try {
            // When the root is skipped, its children are visited with an empty stack, so the root
            // never appears among their ancestors.
            if (isRootVisitableSkipped()) {
                visitNextVisitables(visitable, new Stack<VISITABLE>(), visitor);
            } else {
                visit(visitable, new Stack<VISITABLE>(), visitor);
            }
        } catch (InterruptWalkException e) {
            // a bejárás megszakadt, az eddigi eredményt adjuk vissza
        }
        // Reached after a full walk or an interrupted one, so the result may reflect only the
        // nodes visited so far.
        return visitor.getResult();
    }

    /**
     * visitor adott elemének a meglátogatása
     * 
     * @param visitable
     * @param stack
     * @param visitor
     */
    protected void visit(VISITABLE visitable, Stack<VISITABLE> stack, VISITOR visitor) {

        // The visitor sees the stack without the current node, that is, only its ancestors.
        try {
            visitor.visit(visitable, stack);
        } catch (InterruptChildVisitException e) {
            // The node's children are skipped, and the stack is untouched because nothing was
            // pushed yet.
            return;
        }
        // The push and pop around the children restore the stack for siblings. An
        // InterruptWalkException thrown below skips the pop, but walk discards that stack anyway.
        stack.push(visitable);
        visitNextVisitables(visitable, stack, visitor);
        stack.pop();
    }

    /**
     * az adott elem következő elemeinek a meglátogatása
     * 
     * @param visitable
     * @param stack
     * @param visitor
     */
    protected void visitNextVisitables(VISITABLE visitable, Stack<VISITABLE> stack, VISITOR visitor) {
        visitVisitables(getNextVisitables(visitable), stack, visitor);
    }

    protected void visitVisitables(Collection<VISITABLE> visitables, Stack<VISITABLE> stack, VISITOR visitor) {
        // A null or empty collection means a leaf, and nothing is visited.
        if (visitables != null && !visitables.isEmpty()) {
            for (VISITABLE visitable : visitables) {
                visit(visitable, stack, visitor);
            }
        }
    }

    /**
     * adott visitable lehetséges következő elemeit adja vissza
     * 
     * @param visitable
     * @return <code>null</code>, ha nincsenek hozzá elemek
     */
    protected abstract Collection<VISITABLE> getNextVisitables(VISITABLE visitable);

    public boolean isRootVisitableSkipped() {
        return rootVisitableSkipped;
    }

    /**
     * Returns this so the setter can be chained straight into walk, as WalkerUtil does.
     */
    public AbstractWalker<VISITABLE, RESULT, VISITOR> setRootVisitableSkipped(boolean rootVisitableSkipped) {
        this.rootVisitableSkipped = rootVisitableSkipped;
        return this;
    }
}
