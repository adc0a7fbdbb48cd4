/*
 * Describes a date field: its display format, the DateResolution of the value, optional lower and
 * upper year limits, whether the system date is used as default, and one extra DateValidation
 * rule. The class only stores these settings, and nothing here checks that the year limits are
 * ordered. copy passes all six fields to the full constructor, and equals and hashCode cover the
 * same six.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

/**
 * Dátum-mezõ típusának leírója.<br />
 */
public class DateFieldDescriptor extends ItemDescriptor
{
    private String format;
    private DateResolution resolution;
    /**
     * Boxed Integer, so null marks a limit that was never set and stays distinct from 0; the same
     * holds for yearMaximalValue.
     */
    private Integer yearMinimalValue;
    private Integer yearMaximalValue;
    /**
     * False unless set, including for instances made by the no-argument constructor.
     */
    private boolean useSysdateAsDefault = false;
    /**
     * Null when unset; DateValidation.NONE is a separate value, so a descriptor holding null and
     * one holding NONE are unequal.
     */
    private DateValidation additionalValidation;

    public DateFieldDescriptor() {}

    public DateFieldDescriptor( String format, DateResolution resolution, Integer yearMinimalValue, Integer yearMaximalValue, boolean useSysdateAsDefault, DateValidation additionalValidation )
    {
        this.format = format;
        this.resolution = resolution;
        this.yearMinimalValue = yearMinimalValue;
        this.yearMaximalValue = yearMaximalValue;
        this.useSysdateAsDefault = useSysdateAsDefault;
        this.additionalValidation = additionalValidation;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat( String format )
    {
        this.format = format;
    }

    public Integer getYearMinimalValue()
    {
        return yearMinimalValue;
    }

    public DateResolution getResolution()
    {
        return resolution;
    }

    public void setResolution( DateResolution resolution )
    {
        this.resolution = resolution;
    }

    public void setYearMinimalValue( Integer yearMinimalValue )
    {
        this.yearMinimalValue = yearMinimalValue;
    }

    public Integer getYearMaximalValue()
    {
        return yearMaximalValue;
    }

    public void setYearMaximalValue( Integer yearMaximalValue )
    {
        this.yearMaximalValue = yearMaximalValue;
    }

    public boolean isUseSysdateAsDefault()
    {
        return useSysdateAsDefault;
    }

    public void setUseSysdateAsDefault( boolean useSysdateAsDefault )
    {
        this.useSysdateAsDefault = useSysdateAsDefault;
    }

    public DateValidation getAdditionalValidation()
    {
        return additionalValidation;
    }

    public void setAdditionalValidation( DateValidation additionalValidation )
    {
        this.additionalValidation = additionalValidation;
    }

    public DateFieldDescriptor copy()
    {
        return new DateFieldDescriptor( format, resolution, yearMinimalValue, yearMaximalValue, useSysdateAsDefault, additionalValidation );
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
        DateFieldDescriptor that = ( DateFieldDescriptor ) o;
        // resolution and additionalValidation are enums and are compared by identity; the boxed
        // year limits go through Objects.equal so that two nulls match.
        return useSysdateAsDefault == that.useSysdateAsDefault &&
               Objects.equal( format, that.format ) &&
               resolution == that.resolution &&
               Objects.equal( yearMinimalValue, that.yearMinimalValue ) &&
               Objects.equal( yearMaximalValue, that.yearMaximalValue ) &&
               additionalValidation == that.additionalValidation;
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( format, resolution, yearMinimalValue, yearMaximalValue, useSysdateAsDefault, additionalValidation );
    }
}
