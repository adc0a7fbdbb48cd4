/*
 * Pairs the property ids with one CalculationType for a pivot footer total. The ids are held as
 * one string and converted to and from a list through CodeElementUtil.
 */
package hu.pridatra.webdp.model.component.pivot;

import hu.pridatra.webdp.model.rule.decisiontable.model.CodeElementUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Foglalja egy property-hez tartozó érték összesítést.
 */
public class FooterCalculationInfo implements Serializable {

    private String propertyIds;
    private CalculationType calculationType;

    public String getPropertyIds() {
        return propertyIds;
    }

    public void setPropertyIds(String propertyIds) {
        this.propertyIds = propertyIds;
    }

    /**
     * A bare null argument is ambiguous between the two setPropertyIds overloads; cast it to pick
     * one.
     */
    public void setPropertyIds(List<String> propertyIdsAsList) {
        setPropertyIds(CodeElementUtil.createStringValueFromList(propertyIdsAsList, true, false));
    }

    public List<String> getPropertyIdsAsList() {
        return CodeElementUtil.getCodeElementReferenceNames(getPropertyIds(), true);
    }

    public CalculationType getCalculationType() {
        return calculationType;
    }

    public void setCalculationType(CalculationType calculationType) {
        this.calculationType = calculationType;
    }

}
