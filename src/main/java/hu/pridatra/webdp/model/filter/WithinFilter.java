/*
 * Tests whether one geometry read from an entity lies within another geometry. The outer geometry
 * comes either from a second entity property or from a fixed Geometry. The constructors record
 * either a fixed expected boolean or a property id that supplies it.
 */
package hu.pridatra.webdp.model.filter;

import com.vividsolutions.jts.geom.Geometry;

public class WithinFilter extends AbstractGeometryRelationFilter {

	public WithinFilter(Object innerPropertyId, Object outerPropertyId, boolean expectedResult) {
		super(innerPropertyId, outerPropertyId);
		setExpectedResult(expectedResult);
	}

	public WithinFilter(Object innerPropertyId, Object outerPropertyId, Object expectedResultPropertyId) {
		super(innerPropertyId, outerPropertyId);
		setExpectedResultPropertyId(expectedResultPropertyId);
	}

	public WithinFilter(Object innerPropertyId, Geometry outerGeometry, boolean expectedResult) {
		super(innerPropertyId, outerGeometry);
		setExpectedResult(expectedResult);
	}

	public WithinFilter(Object innerPropertyId, Geometry outerGeometry, Object expectedResultPropertyId) {
		super(innerPropertyId, outerGeometry);
		setExpectedResultPropertyId(expectedResultPropertyId);
	}

	@Override
	protected boolean executeGeometryRelateFunction(Object entity) {
		// A missing inner geometry fails the test at once, before the outer geometry is resolved.
		final Geometry value1 = getGeometryValue(entity, getPropertyId1());
		if (value1 == null) {
			return false;
		}
		// A null second property id means the filter was built with a fixed outer geometry, so
		// that geometry is used instead of a value read from the entity.
		final Geometry value2 = getPropertyId2() == null ? getGeometry() : getGeometryValue(entity, getPropertyId2());
		if (value2 == null) {
			return false;
		}
		// Uses JTS Geometry.within, which is true when every point of value1 lies in value2 and
		// their interiors intersect.
		return value1.within(value2);
	}

	@Override
	public String getFilterFunctionName() {
		return GeometryRelationFunctionName.within.name();
	}

}
