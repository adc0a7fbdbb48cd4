/*
 * Describes a boolean field by a single flag, useComboBox, which is false unless set; copy builds
 * a new descriptor with the same flag, and equality and hash depend on that flag alone.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

/**
 * Logikai mezõ-típus leírója.<br />
 */
public class BooleanFieldDescriptor extends ItemDescriptor
{
    private boolean useComboBox = false;

    public boolean isUseComboBox()
    {
        return useComboBox;
    }

    public void setUseComboBox( boolean useComboBox )
    {
        this.useComboBox = useComboBox;
    }

    /**
     * Returns a fresh instance, and since the only state is a primitive, the copy shares nothing
     * with this one.
     */
    public BooleanFieldDescriptor copy()
    {
        BooleanFieldDescriptor bfd = new BooleanFieldDescriptor();
        bfd.setUseComboBox( useComboBox );
        return bfd;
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
        BooleanFieldDescriptor that = ( BooleanFieldDescriptor ) o;
        return useComboBox == that.useComboBox;
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( useComboBox );
    }
}
