package hu.pridatra.webdp.util.walker;

/**
 * a {@link VisitorIntf#visit(Object, java.util.Stack)} dobja, ha a teljes bejárást meg kell szakítani
 * 
 */
public class InterruptWalkException extends RuntimeException {
}
