/*
 * Describes one join on a property path: its type and whether it fetches. The shortest
 * constructors default to a LEFT fetch join. Only the join type can be changed after construction.
 */
package hu.pridatra.webdp.model.filter;

import java.io.Serializable;

public class Join implements Serializable{
    private final String propertyId;
    private JoinType joinType;
    private final boolean isFetchJoin;

    public enum JoinType {LEFT, INNER, RIGHT}

    public Join(String propertyId) {
        this(propertyId, JoinType.LEFT, true);
    }

    public Join(String propertyId, JoinType joinType) {
        this(propertyId, joinType, true);
    }

    public Join(String propertyId, JoinType joinType, boolean fetchJoin) {
        this.propertyId = propertyId;
        this.joinType = joinType;
        this.isFetchJoin = fetchJoin;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public void setJoinType(JoinType joinType) {
        this.joinType = joinType;
    }

    public boolean isFetchJoin() {
        return isFetchJoin;
    }

    @Override
    public String toString() {
        // For example, the defaults with path "owner" render as "LEFT JOIN FETCH owner".
        return joinType + " JOIN " + (isFetchJoin ? "FETCH " : "") + propertyId;
    }
}
