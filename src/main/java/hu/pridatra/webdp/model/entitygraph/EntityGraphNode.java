/*
 * Represents a node of an entity graph: an id and name, an x and y position, and the business
 * entity descriptor the node stands for. Position, name and descriptor can all be changed after
 * construction, while the id stays fixed.
 */
package hu.pridatra.webdp.model.entitygraph;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;

import java.math.BigDecimal;
import java.util.Map;

public class EntityGraphNode {

    private String id;
    private String nameUniv;
    /**
     * Coordinates are BigDecimal, so positions keep exact decimal values instead of binary
     * floating point rounding.
     */
    private BigDecimal posX;
    private BigDecimal posY;
    private BusinessEntityDescriptor descriptor;

    public EntityGraphNode(String id, String nameUniv, BigDecimal posX, BigDecimal posY,
                           BusinessEntityDescriptor descriptor) {
        this.posX = posX;
        this.posY = posY;
        this.id = id;
        this.nameUniv = nameUniv;
        this.descriptor = descriptor;
    }

    public String getId() {
        return id;
    }

    public BigDecimal getPosX() {
        return posX;
    }

    public BigDecimal getPosY() {
        return posY;
    }


    public String getNameUniv() {
        return nameUniv;
    }

    public void setNameUniv(String nameUniv) {
        this.nameUniv = nameUniv;
    }

    public String getRegion() {
        return null;
    }

    public void addTransition(EntityGraphArc arch) {

    }

    public void setPosX(BigDecimal x) {
        this.posX = x;
    }

    public void setPosY(BigDecimal y) {
        this.posY = y;
    }

    public Map<String, Object> getUIConfig() {
        return null;
    }

    /**
     * Always false, matching EntityGraphArc.isUnivBased.
     */
    public Boolean isUnivBased() {
        return false;
    }

    /**
     * Builds a new empty HashMap on each call, so a caller can add entries without touching the
     * maps other callers received.
     */
    public Map<String, Object> getTooltipData() {
        return Maps.newHashMap();
    }

    public BusinessEntityDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(BusinessEntityDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
