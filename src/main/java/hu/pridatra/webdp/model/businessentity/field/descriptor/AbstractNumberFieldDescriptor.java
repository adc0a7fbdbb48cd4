/*
 * Holds the bounds, storage length and grouping flag that numeric field descriptors share, typed
 * by the number class T that a subclass fixes. Values come in through either constructor or the
 * setters and are read back unchanged; nothing here checks that minValue is below maxValue.
 * Equality covers all four fields and demands the exact same runtime class, which lets a subclass
 * call super.equals first and then compare only its own fields.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

/**
 * A number típusù mezõk mindegyikére vonatkozó leíró-objektum õsosztálya. <br />
 */
public abstract class AbstractNumberFieldDescriptor<T extends Number> extends ItemDescriptor
{
    private T minValue;
    private T maxValue;
    private Integer dbLength;
    /**
     * Defaults to true, so a descriptor built with the no-argument constructor has grouping on
     * until setGroupingEnabled(false) is called.
     */
    private boolean groupingEnabled = true;
    
    public AbstractNumberFieldDescriptor() {};
    
    public AbstractNumberFieldDescriptor( T minValue, T maxValue, Integer dbLength, boolean groupingEnabled )
    {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.dbLength = dbLength;
        this.groupingEnabled = groupingEnabled;
    }
    
    public T getMinValue()
    {
        return minValue;
    }

    public void setMinValue( T minValue )
    {
        this.minValue = minValue;
    }

    public T getMaxValue()
    {
        return maxValue;
    }

    public void setMaxValue( T maxValue )
    {
        this.maxValue = maxValue;
    }

    public Integer getDbLength()
    {
        return dbLength;
    }

    public void setDbLength( Integer dbLength )
    {
        this.dbLength = dbLength;
    }

    public boolean isGroupingEnabled()
    {
        return groupingEnabled;
    }

    public void setGroupingEnabled( boolean groupingEnabled )
    {
        this.groupingEnabled = groupingEnabled;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        // Uses getClass rather than instanceof, so descriptors of two different subclasses never
        // match, even when their bounds are the same.
        if ( o == null || getClass() != o.getClass() )
        {
            return false;
        }
        AbstractNumberFieldDescriptor<?> that = ( AbstractNumberFieldDescriptor<?> ) o;
        return groupingEnabled == that.groupingEnabled &&
               Objects.equal( minValue, that.minValue ) &&
               Objects.equal( maxValue, that.maxValue ) &&
               Objects.equal( dbLength, that.dbLength );
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( minValue, maxValue, dbLength, groupingEnabled );
    }
}
