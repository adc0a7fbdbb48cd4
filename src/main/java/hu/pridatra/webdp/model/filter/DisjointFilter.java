package hu.pridatra.webdp.model.filter;

import com.vividsolutions.jts.geom.Geometry;

public class DisjointFilter extends AbstractGeometryRelationFilter {

	/**
	 * Constructor with propertyId1, propertyId2 and expectedResult parameters
	 * @param propertyId1 - first property id
	 * @param propertyId2 - second property id
	 * @param expectedResult - the filter's expected result
	 */
	public DisjointFilter(Object propertyId1, Object propertyId2, boolean expectedResult) {
		super(propertyId1, propertyId2);
		// This runs after super, so the given value replaces the default of true.
		this.setExpectedResult(expectedResult);
	}

	/**
	 * Constructor with propertyId1, propertyId2  and expectedResultPropertyId parameters
	 * @param propertyId1 - first property id
	 * @param propertyId2 - second property id
	 * @param expectedResultPropertyId - the filter's expected result property id
	 */
	public DisjointFilter(Object propertyId1, Object propertyId2,
			Object expectedResultPropertyId) {
		super(propertyId1, propertyId2);
		// A configured property id takes precedence over expectedResult, which stays at its
		// default of true.
		this.setExpectedResultPropertyId(expectedResultPropertyId);
	}

	/**
	 * Constructor with propertyId, geometry and expectedResult parameters
	 * @param propertyId - property id
	 * @param geometry - geometry parameter
	 * @param expectedResult - the filter's expected result
	 */
	public DisjointFilter(Object propertyId, Geometry geometry,
			boolean expectedResult) {
		super(propertyId, geometry);
		this.setExpectedResult(expectedResult);
	}

	/**
	 * Constructor with propertyId, geometry and expectedResultPropertyId parameters
	 * @param propertyId - property id
	 * @param geometry - geometry parameter
	 * @param expectedResultPropertyId - the filter's expected result property id
	 */
	public DisjointFilter(Object propertyId, Geometry geometry,
			Object expectedResultPropertyId) {
		super(propertyId, geometry);
		this.setExpectedResultPropertyId(expectedResultPropertyId);
	}

	@Override
	protected boolean executeGeometryRelateFunction(Object entity) {
        // A missing geometry on either side yields false. With an expected result of false, such
        // entities therefore pass.
        Geometry value1 = this.getGeometryValue(entity, this.getPropertyId1());
        if (value1 == null) {
        	return false;
        }
        // Without a second property, the fixed geometry from the constructor is used.
        Geometry value2 = this.getPropertyId2() == null ? this.getGeometry() : this.getGeometryValue(entity, this.getPropertyId2());
        if (value2 == null) {
        	return false;
        }
        // JTS disjoint is true only when the two geometries share no point, boundaries included.
        return value1.disjoint(value2);
	}

	@Override
	public String getFilterFunctionName() {
		// The enum constant's name serves as the function name.
		return GeometryRelationFunctionName.disjoint.name();
	}

}
