// Stand-in: a small replacement for the projection library's API this project calls; the math is done by proj4j.
package com.jhlabs.map.proj;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * Creates projections from EPSG names or PROJ.4 parameter lists.
 */
public class ProjectionFactory {
	private static final CRSFactory CRS_FACTORY = new CRSFactory();

	private ProjectionFactory() {
	}

	/**
	 * Create a projection from a named coordinate system, e.g. "EPSG:3857".
	 * @param name coordinate system name
	 * @return projection from WGS84 to the named system
	 */
	public static Projection getNamedPROJ4CoordinateSystem(String name) {
		return new Projection(wgs84(), CRS_FACTORY.createFromName(name));
	}

	/**
	 * Create a projection from PROJ.4 parameters, e.g. {"+proj=merc", "+a=6378137", ...}.
	 * @param params PROJ.4 parameters
	 * @return projection from WGS84 to the specified system
	 */
	public static Projection fromPROJ4Specification(String[] params) {
		return new Projection(wgs84(), CRS_FACTORY.createFromParameters(String.join(" ", params), params));
	}

	private static CoordinateReferenceSystem wgs84() {
		return CRS_FACTORY.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs");
	}
}
