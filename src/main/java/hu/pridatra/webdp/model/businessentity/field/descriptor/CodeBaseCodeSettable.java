package hu.pridatra.webdp.model.businessentity.field.descriptor;

/**
 * Interface to access the codebase-code fields of some ItemDescriptor classes.<br />
 */
public interface CodeBaseCodeSettable
{
    /**
     * Lets callers set the codebase code and the enum flag without knowing the concrete class.
     */
    String getCodeBaseCode();

    void setCodeBaseCode( String codeBaseCode );

    boolean isEnumBased();
    void setEnumBased( boolean enumBased );
}
