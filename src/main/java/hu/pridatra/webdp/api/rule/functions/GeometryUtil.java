package hu.pridatra.webdp.api.rule.functions;

import com.vividsolutions.jts.geom.Geometry;

import hu.pridatra.webdp.model.annotation.Param;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;

/**
 * Geography related MVEL helper methods   <br>
 * Allows the data owner and rule maintainer to define rule expressions
 * like <code>geom.within(#{boudingPolylineGeom}, #{fieldcentroid})</code>
 * <br/>
 * Remember to add the new method description here!
 * <ul>
 * <li><code>boolean geom.disjoint( Geometry a, Geometry b )</code>
 * <li><code>boolean geom.within( Geometry a, Geometry b )</code>
 * </ul>
 */

@RuleFunctionContainer("geom")
public final class GeometryUtil
{
    private GeometryUtil()
    {
    }

    /**
     * Disjoint method to be able to work with geometries in the rules
     * Invokes Geometry's disjoint methods but grants protection for null parameters
     *
     * @param geometry1 - first geometry
     * @param geometry2 - second geometry
     * @return true if the two geometries have no points in common
     */
    public static boolean disjoint( @Param( "geometry1" ) final Geometry geometry1, @Param( "geometry2" ) final Geometry geometry2 )
    {
        if ( geometry1 != null && geometry2 != null )
        {
            return geometry1.disjoint( geometry2 );
        }
        else
        {
            return false;
        }
    }

    /**
     * Within method to be able to work with geometries in the rules
     * Invokes Geometry's within methods but grants protection for null parameters
     *
     * @param innerGeometry - first geometry
     * @param outerGeometry - second geometry
     * @return true if the first geometry is within the second geometry
     */
    public static boolean within( @Param( "innerGeometry" ) final Geometry innerGeometry, @Param( "outerGeometry" ) final Geometry outerGeometry )
    {
        if ( innerGeometry != null && outerGeometry != null )
        {
            return innerGeometry.within( outerGeometry );
        }
        else
        {
            return false;
        }
    }

}
