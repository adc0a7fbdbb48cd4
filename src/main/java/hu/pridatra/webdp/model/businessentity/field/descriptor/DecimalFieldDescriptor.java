/*
 * Describes a decimal number field by a format string and its grouping and decimal separator
 * characters. Both separators start as comma and dot, through the field initialisers or the
 * one-argument constructor, and only the three-argument constructor or the setters change them.
 * copy, equals and hashCode cover all three fields.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

/**
 * Decimálisan megadott szám-mezõ típus leírója.<br />
 */
public class DecimalFieldDescriptor extends ItemDescriptor
{
    private String format;
    private Character groupingSeparator = ',';
    private Character decimalSeparator = '.';

    public DecimalFieldDescriptor() {}
    
    public DecimalFieldDescriptor( String format )
    {
        this( format, ',', '.' );
    }

    /**
     * The separators are boxed Characters and may be passed as null; equality uses Objects.equal,
     * so two null separators match.
     */
    public DecimalFieldDescriptor( String format, Character groupingSeparator, Character decimalSeparator )
    {
        this.format = format;
        this.groupingSeparator = groupingSeparator;
        this.decimalSeparator = decimalSeparator;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat( String format )
    {
        this.format = format;
    }

    public Character getGroupingSeparator()
    {
        return groupingSeparator;
    }

    public void setGroupingSeparator( Character groupingSeparator )
    {
        this.groupingSeparator = groupingSeparator;
    }

    public Character getDecimalSeparator()
    {
        return decimalSeparator;
    }

    public void setDecimalSeparator( Character decimalSeparator )
    {
        this.decimalSeparator = decimalSeparator;
    }

    /**
     * The copy holds the same String and Character values, which are immutable, so it shares no
     * mutable state with this instance.
     */
    public DecimalFieldDescriptor copy()
    {
        return new DecimalFieldDescriptor( format, groupingSeparator, decimalSeparator );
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
        DecimalFieldDescriptor that = ( DecimalFieldDescriptor ) o;
        return Objects.equal( format, that.format ) &&
               Objects.equal( groupingSeparator, that.groupingSeparator ) &&
               Objects.equal( decimalSeparator, that.decimalSeparator );
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( format, groupingSeparator, decimalSeparator );
    }
}
