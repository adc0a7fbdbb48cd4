package hu.pridatra.webdp.api.entityFilter;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.Operator;

import java.io.Serializable;

/**
 * Serializable, so implementations should hold only serializable state. Every method gets the
 * descriptor item of the field involved, and the first two also get the Operator.
 */
public interface EntityFilterValidatorValueConverter extends Serializable {

    /**
     * Üzleti entitás értékének konvertálása
     * a paraméter egy üzleti entitás, vagy annak mezője
     * @param value
     * @param operator
     * @return
     */
    public Object converValueFromBusinessEntity(Object value, Operator operator, BusinessEntityDescriptorItem businessEntityDescriptorItem);

    /**
     * Kondicióból érték meghatározása
     * @param condition
     * @param operator
     * @return
     */
    public Object getValueFromCondition(Condition condition, Operator operator, BusinessEntityDescriptorItem businessEntityDescriptorItem);

    /**
     * Univerzális paraméterbe konvertálja az üzleti entitás mező értékét
     * @param value RawValue
     * @param businessEntityDescriptorItem
     * @param outParamId
     * @return
     */
    public Object convertValueToUnivParameter(Object value, BusinessEntityDescriptorItem businessEntityDescriptorItem, String outParamId);
}
