package hu.pridatra.webdp.model.filter;

/**
 * Spatial relations that can be checked between a pair of geometries.
 */
public enum GeometryRelationFunctionName {

    //Defines spatial relationships between a pair of geometries, they have no common point
    disjoint,
    //Defines spatial relationships between a pair of geometries, one is a subset of the other
    within;
}
