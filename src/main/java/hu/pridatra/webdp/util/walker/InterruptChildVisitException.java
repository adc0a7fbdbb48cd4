package hu.pridatra.webdp.util.walker;

/**
 * a {@link VisitorIntf#visit(Object, java.util.Stack)} dobja, ha a meglátogatott elem gyerekeinek bejárását meg kell
 * szakítani
 * 
 */
public class InterruptChildVisitException extends RuntimeException {
}
