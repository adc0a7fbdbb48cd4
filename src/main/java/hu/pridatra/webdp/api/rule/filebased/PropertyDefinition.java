package hu.pridatra.webdp.api.rule.filebased;

/**
 * Mapping of Excel columns and Rule Generation properties<br>
 * Entry name: Rule generation property name as provided to the generator
 * Entry bind name: used in the generated rule part as the property name
 */
public class PropertyDefinition {

    private String propertyName = null;
    private String propertyBindName = null;
    private Integer propertyColumnIndex = null;

    public PropertyDefinition( String propertyName, String propertyBindName, Integer propertyColumnIndex )
    {
        this.propertyName = propertyName;
        this.propertyBindName = propertyBindName;
        this.propertyColumnIndex = propertyColumnIndex;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public String getPropertyBindName()
    {
        return propertyBindName;
    }

    public Integer getPropertyColumnIndex()
    {
        return propertyColumnIndex;
    }
}
