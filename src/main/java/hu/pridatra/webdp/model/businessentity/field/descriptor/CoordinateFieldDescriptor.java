/*
 * Describes a coordinate field by two rule ids, one for reading and one for writing an address,
 * plus the Type of value the field holds. Type.getType maps a Java class to STRING, POINT or
 * POLYGON using the JTS geometry classes. copy, equals and hashCode cover all three fields.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

/**
 * Koordináta mezõ-típus leírója.<br />
 */
public class CoordinateFieldDescriptor extends ItemDescriptor
{
    public enum Type {
        STRING, POINT, POLYGON;
        
        /**
         * Checks run in the order String, Point, Polygon and the first match wins, so subclasses
         * map to their parent's constant: getType(Point.class) gives POINT, while
         * getType(Integer.class) matches nothing and returns null. A null clazz makes
         * isAssignableFrom throw NullPointerException.
         */
        public static Type getType( Class<?> clazz )
        {
            if ( String.class.isAssignableFrom( clazz ) )
            {
                return STRING;
            }

            if ( Point.class.isAssignableFrom( clazz ) )
            {
                return POINT;
            }

            if ( Polygon.class.isAssignableFrom( clazz ) )
            {
                return POLYGON;
            }

            return null;
        }
    }

    private String addressGetterRuleId;
    private String addressSetterRuleId;
    private Type type;

    public CoordinateFieldDescriptor() {}
    
    /**
     * Leaves type null; it can be set later with setType, for example from Type.getType.
     */
    public CoordinateFieldDescriptor( String addressGetterRuleId, String addressSetterRuleId )
    {
        this( addressGetterRuleId, addressSetterRuleId, null );
    }

    public CoordinateFieldDescriptor( String addressGetterRuleId, String addressSetterRuleId, Type type )
    {
        this.addressGetterRuleId = addressGetterRuleId;
        this.addressSetterRuleId = addressSetterRuleId;
        this.type = type;
    }

    public String getAddressGetterRuleId()
    {
        return addressGetterRuleId;
    }

    public void setAddressGetterRuleId( String addressGetterRuleId )
    {
        this.addressGetterRuleId = addressGetterRuleId;
    }

    public String getAddressSetterRuleId()
    {
        return addressSetterRuleId;
    }

    public void setAddressSetterRuleId( String addressSetterRuleId )
    {
        this.addressSetterRuleId = addressSetterRuleId;
    }

    public Type getType()
    {
        return type;
    }

    public void setType( Type type )
    {
        this.type = type;
    }

    /**
     * Implements the abstract ItemDescriptor.copy; the new instance holds the same strings and
     * enum constant, which are immutable.
     */
    public ItemDescriptor copy()
    {
        return new CoordinateFieldDescriptor( addressGetterRuleId, addressSetterRuleId, type );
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
        CoordinateFieldDescriptor that = ( CoordinateFieldDescriptor ) o;
        return Objects.equal( addressGetterRuleId, that.addressGetterRuleId ) &&
               Objects.equal( addressSetterRuleId, that.addressSetterRuleId ) &&
               Objects.equal( type, that.type );
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( addressGetterRuleId, addressSetterRuleId, type );
    }
}
