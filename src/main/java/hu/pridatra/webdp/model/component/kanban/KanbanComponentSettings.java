/*
 * Kanban settings that KanbanComponentEntity stores as XML: the ordering of items, the mini-detail
 * implementation's settings and the calculation rows.
 */
package hu.pridatra.webdp.model.component.kanban;

import hu.pridatra.webdp.model.filter.OrderBy;

import java.io.Serializable;
import java.util.List;

/**
 * A kanban komponens beállításait leíró osztály.
 */
public class KanbanComponentSettings implements Serializable {

    private List<OrderBy> orderBy;
    private MiniDetailSettings detailImplSettings;
    private List<CalculationRowSettings> calculationRows;

    public List<OrderBy> getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(List<OrderBy> orderBy) {
        // Both list setters reject a list that does not itself implement Serializable, because
        // this class is Serializable; a null list is accepted. detailImplSettings needs no such
        // check, since MiniDetailSettings already extends Serializable.
        if (orderBy != null && !(orderBy instanceof Serializable)) {
            throw new IllegalArgumentException("orderBy must be serializable!");
        }
        this.orderBy = orderBy;
    }

    public MiniDetailSettings getDetailImplSettings() {
        return detailImplSettings;
    }

    public void setDetailImplSettings(MiniDetailSettings detailImplSettings) {
        this.detailImplSettings = detailImplSettings;
    }

    public List<CalculationRowSettings> getCalculationRows() {
        return calculationRows;
    }

    public void setCalculationRows(List<CalculationRowSettings> calculationRows) {
        if (calculationRows != null && !(calculationRows instanceof Serializable)) {
            throw new IllegalArgumentException("calculationRows must be serializable!");
        }
        this.calculationRows = calculationRows;
    }

}
