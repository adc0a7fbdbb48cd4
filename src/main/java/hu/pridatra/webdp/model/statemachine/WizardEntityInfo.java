/*
 * Holds a business entity together with the relation field name it is reached through, plus a
 * composite flag. The two-argument constructor leaves composite null. isComposite returns the
 * Boolean wrapper, so it stays null until setComposite runs, and callers that unbox it must handle
 * that case.
 */
package hu.pridatra.webdp.model.statemachine;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.io.Serializable;

public class WizardEntityInfo implements Serializable {

    private Boolean composite;

    private String relationFieldName;

    private BusinessEntityHolder entity;

    public WizardEntityInfo() {
    }

    public WizardEntityInfo(String relationFieldName, BusinessEntityHolder entity) {
        this.relationFieldName = relationFieldName;
        this.entity = entity;
    }

    public Boolean isComposite() {
        return composite;
    }

    /**
     * Takes a primitive and boxes it, so after this call isComposite never returns null.
     */
    public void setComposite(boolean composite) {
        this.composite = composite;
    }

    public String getRelationFieldName() {
        return relationFieldName;
    }

    public void setRelationFieldName(String relationFieldName) {
        this.relationFieldName = relationFieldName;
    }

    public BusinessEntityHolder getEntity() {
        return entity;
    }

    public void setEntity(BusinessEntityHolder entity) {
        this.entity = entity;
    }
}
