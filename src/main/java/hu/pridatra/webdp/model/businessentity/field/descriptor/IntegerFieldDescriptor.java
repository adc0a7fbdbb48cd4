/*
 * Describes an integer field: the inherited bounds, storage length and grouping flag, an optional
 * array of divisors, and the SuggestionCapable settings for showing suggestions, their value
 * source and the dynamic entity mapping with its descriptor item. The min and max accessors are
 * overridden only to put @XmlAttribute on the getters, so JAXB maps the bounds as XML attributes;
 * they still delegate to the parent. equals first runs the parent comparison and then compares the
 * fields declared here.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Egész szám típusú mezõk leíró objektuma.<br />
 */
public class IntegerFieldDescriptor extends AbstractNumberFieldDescriptor<Integer> implements SuggestionCapable
{
    /**
     * Stored as given: the constructor and setDivisors keep the caller's array, so later changes
     * to that array show through here.
     */
    private Integer[]                   divisors;
    private boolean                     showSuggestions = false;
    private SuggestionValue             suggestionValue;
    private DynamicEntityMapping        dynamicEntityMapping;
    private BusinessEntityDescriptorItem dynamicEntityMappingItem;

    public IntegerFieldDescriptor() {}
    
    public IntegerFieldDescriptor( Integer minValue, Integer maxValue, Integer dbLength, boolean groupingEnabled, Integer[] divisors )
    {
        super( minValue, maxValue, dbLength, groupingEnabled );
        this.divisors = divisors;
    }
   
    public Integer[] getDivisors()
    {
        return divisors;
    }
    
    public void setDivisors( Integer[] divisors )
    {
        this.divisors = divisors;
    }

    @Override
    public boolean getShowSuggestions()
    {
        return showSuggestions;
    }

    @Override
    public void setShowSuggestions( boolean showSuggestions )
    {
        this.showSuggestions = showSuggestions;
    }

    @Override
    public SuggestionValue getSuggestionValues()
    {
        return suggestionValue;
    }

    @Override
    public void setSuggestionValues( SuggestionValue suggestionValue )
    {
        this.suggestionValue = suggestionValue;
    }

    @Override
    public DynamicEntityMapping getDynamicEntityMapping()
    {
        return dynamicEntityMapping;
    }

    @Override
    public void setDynamicEntityMapping( DynamicEntityMapping dynamicEntityMapping )
    {
        this.dynamicEntityMapping = dynamicEntityMapping;
    }

    @Override
    public BusinessEntityDescriptorItem getDynamicEntityMappingItem()
    {
        return dynamicEntityMappingItem;
    }

    @Override
    public void setDynamicEntityMappingItem( BusinessEntityDescriptorItem dynamicEntityMappingItem )
    {
        this.dynamicEntityMappingItem = dynamicEntityMappingItem;
    }

    @Override
    public IntegerFieldDescriptor copy()
    {
        // Reuses the divisors array and the suggestion and mapping objects rather than duplicating
        // them, so the copy and this instance share those objects and a change to one is visible
        // through the other.
        IntegerFieldDescriptor intfd = new IntegerFieldDescriptor( getMinValue(), getMaxValue(), getDbLength(), isGroupingEnabled(), divisors );
        intfd.setShowSuggestions( showSuggestions );
        intfd.setSuggestionValues( suggestionValue );
        intfd.setDynamicEntityMapping( dynamicEntityMapping );
        intfd.setDynamicEntityMappingItem( dynamicEntityMappingItem );
        return intfd;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( o == null || getClass() != o.getClass() )
        {
            return false;
        }
        // The parent compares minValue, maxValue, dbLength and groupingEnabled; the class check
        // above already makes the cast below valid.
        if ( !super.equals( o ) )
        {
            return false;
        }
        IntegerFieldDescriptor that = ( IntegerFieldDescriptor ) o;
        // Objects.equal on the Integer[] falls back to Object.equals, which is identity, so two
        // descriptors whose divisor arrays have equal contents differ unless they share one array;
        // a copy() result still equals its source because it shares the array.
        return showSuggestions == that.showSuggestions &&
               Objects.equal( suggestionValue, that.suggestionValue ) &&
               Objects.equal( dynamicEntityMapping, that.dynamicEntityMapping ) &&
               Objects.equal( dynamicEntityMappingItem, that.dynamicEntityMappingItem ) &&
               Objects.equal( divisors, that.divisors );
    }

    @Override
    public int hashCode()
    {
        // The array is hashed by identity as well, which matches the equality above; the parent
        // hash is folded in as the first element.
        return Objects.hashCode( super.hashCode(), divisors, showSuggestions, suggestionValue, dynamicEntityMapping, dynamicEntityMappingItem );
    }

    @XmlAttribute
    @Override
    public Integer getMinValue()
    {
        return super.getMinValue();
    }

    @Override
    public void setMinValue( Integer minValue )
    {
        super.setMinValue( minValue );
    }

    @XmlAttribute
    @Override
    public Integer getMaxValue()
    {
        return super.getMaxValue();
    }

    @Override
    public void setMaxValue( Integer maxValue )
    {
        super.setMaxValue( maxValue );
    }
}
