/*
 * Represents a directed edge between two entity graph nodes, with an id and name fixed at
 * construction while either endpoint can later be reattached through its setter.
 */
package hu.pridatra.webdp.model.entitygraph;

public class EntityGraphArc {

    private String id;
    private String nameUniv;
    private EntityGraphNode startNode;
    private EntityGraphNode finalNode;

    public EntityGraphArc(String id, String nameUniv, EntityGraphNode startNode, EntityGraphNode finalNode) {
        this.id = id;
        this.nameUniv = nameUniv;
        this.startNode = startNode;
        this.finalNode = finalNode;
    }

    public String getId() {
        return id;
    }

    public String getNameUniv() {
        return nameUniv;
    }

    public EntityGraphNode getFinalNode() {
        return finalNode;
    }

    public void setFinalNode(EntityGraphNode node) {
        finalNode = node;
    }

    public EntityGraphNode getStartNode() {
        return startNode;
    }

    public void setStartNode(EntityGraphNode node) {
        startNode = node;
    }

    /**
     * Always false here; EntityGraphNode answers the same way.
     */
    public Boolean isUnivBased() {
        return false;
    }

}
