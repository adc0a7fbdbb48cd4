package hu.pridatra.webdp.util;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Two values. Pairs with equal values are equal, so a Pair can be a map key or a set element.
 *
 * @param <F> type of the first value
 * @param <S> type of the second value
 */
public class Pair<F, S> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equal(first, other.first) && Objects.equal(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first, second);
    }
}
