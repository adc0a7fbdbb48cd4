/*
 * Describes a field whose values come from the code base named by codeBaseCode, together with how
 * the chosen element is shown in lists, in forms and as an additional hint, and whether the values
 * are enum based. The list and form modes fall back to DISPLAY_NAME on first read, while the hint
 * mode stays null when unset. copy, equals and hashCode read the fields directly instead of going
 * through the defaulting getters.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

/**
 * A codebase típusú mezõk leíró-objektuma.<br />
 */
public class CodeBaseFieldDescriptor extends ItemDescriptor implements CodeBaseCodeSettable
{
    protected String codeBaseCode;
    protected CodeElementDisplayMode listDisplayMode;
    protected CodeElementDisplayMode formDisplayMode;
    protected CodeElementDisplayMode additionalHintMode;
    protected boolean enumBased = false;

    public CodeBaseFieldDescriptor() {}
    
    /**
     * Leaves all three display modes null and enumBased false; the list and form getters fill in
     * DISPLAY_NAME later.
     */
    public CodeBaseFieldDescriptor( String codeBaseCode )
    {
        this.codeBaseCode = codeBaseCode;
    }

    public CodeBaseFieldDescriptor( String codeBaseCode, CodeElementDisplayMode listDisplayMode, CodeElementDisplayMode formDisplayMode, 
                                    CodeElementDisplayMode additionalHintMode, boolean enumBased )
    {
        this.codeBaseCode = codeBaseCode;
        this.listDisplayMode = listDisplayMode;
        this.formDisplayMode = formDisplayMode;
        this.additionalHintMode = additionalHintMode;
        this.enumBased = enumBased;
    }
    
    public String getCodeBaseCode()
    {
        return codeBaseCode;
    }

    public void setCodeBaseCode( String codeBaseCode )
    {
        this.codeBaseCode = codeBaseCode;
    }

    public CodeElementDisplayMode getListDisplayMode()
    {
        // Lazy default: the first call with no mode stored writes DISPLAY_NAME into the field, so
        // calling this getter changes state that equals and hashCode see. Example: a fresh
        // descriptor and one given setListDisplayMode(DISPLAY_NAME) are unequal until
        // getListDisplayMode() has run on the fresh one; the form mode getter below behaves the
        // same way.
        if ( listDisplayMode == null )
        {
            listDisplayMode = CodeElementDisplayMode.DISPLAY_NAME;
        }
        return listDisplayMode;
    }

    public void setListDisplayMode( CodeElementDisplayMode listDisplayMode )
    {
        this.listDisplayMode = listDisplayMode;
    }

    public CodeElementDisplayMode getFormDisplayMode()
    {
        if ( formDisplayMode == null )
        {
            formDisplayMode = CodeElementDisplayMode.DISPLAY_NAME;
        }
        return formDisplayMode;
    }

    public void setFormDisplayMode( CodeElementDisplayMode formDisplayMode )
    {
        this.formDisplayMode = formDisplayMode;
    }

    /**
     * No default here, unlike the list and form getters: an unset hint mode is returned as null,
     * so callers must handle null.
     */
    public CodeElementDisplayMode getAdditionalHintMode()
    {
        return additionalHintMode;
    }

    public void setAdditionalHintMode( CodeElementDisplayMode additionalHintMode )
    {
        this.additionalHintMode = additionalHintMode;
    }
    
    /**
     * Each mode carries a universal language id, returned through getUniversalLanguageId.
     */
    public static enum CodeElementDisplayMode implements UniversalLanguageHolder
    {
        DISPLAY_NAME("wdp/displayName"),
        REFERENCE_NAME("wdp/ModuleSpecificEntity/referenceName"),
        DISPLAY_AND_REFERENCE_NAME("wdp/displayAndReferenceName"),
        ICON_ONLY("wdp/iconOnly"),
        ICON_DISPLAY_NAME("wdp/iconAndDisplayName"),
        ICON_REFERENCE_NAME("wdp/iconAndReferenceName"),
        NONE("wdp/none");
        
        private final String univId;
        
        CodeElementDisplayMode( String univId )
        {
            this.univId = univId;
        }
        
        @Override
        public String getUniversalLanguageId()
        {
            return univId;
        }
    }

    @Override
    public CodeBaseFieldDescriptor copy()
    {
        // Passes the raw fields, so null list or form modes stay null in the copy rather than
        // becoming DISPLAY_NAME; every value passed is a String, an enum constant or a boolean, so
        // nothing mutable is shared.
        return new CodeBaseFieldDescriptor(codeBaseCode, listDisplayMode, formDisplayMode, additionalHintMode, enumBased);
    }

    @Override
    public boolean isEnumBased()
    {
        return enumBased;
    }

    @Override
    public void setEnumBased( boolean enumBased )
    {
        this.enumBased = enumBased;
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
        CodeBaseFieldDescriptor that = ( CodeBaseFieldDescriptor ) o;
        // The display modes are enum constants, so comparing them with == is exact and also
        // handles null.
        return enumBased == that.enumBased &&
               Objects.equal( codeBaseCode, that.codeBaseCode ) &&
               listDisplayMode == that.listDisplayMode &&
               formDisplayMode == that.formDisplayMode &&
               additionalHintMode == that.additionalHintMode;
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( codeBaseCode, listDisplayMode, formDisplayMode, additionalHintMode, enumBased );
    }
}
