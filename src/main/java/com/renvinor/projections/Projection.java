package com.renvinor.projections;

import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.ProjectionFactory;
import com.renvinor.components.Bounds;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.components.MapPos;

/**
 * Base map projection
 *
 */
public class Projection {
    private final com.jhlabs.map.proj.Projection projection;

    private double offsetX;
    private double offsetY;

    private double scaleX;
    private double scaleY;

    public Projection(String name, Bounds maxBounds) {
        projection = ProjectionFactory.getNamedPROJ4CoordinateSystem(name);
        setBounds(maxBounds);

    }

    public Projection(String[] spec, Bounds maxBounds) {
        projection = ProjectionFactory.fromPROJ4Specification(spec);
        setBounds(maxBounds);
    }

    /**
     * Define the supported area.
     * The center of the bounds is mapped to 0,0 and the bounds span 10^6 internal units.
     * @param maxBounds
     */
    private void setBounds(Bounds maxBounds) {

        // The center maps to 0 and each axis spans 10^6 internal units. Example: left 0 and right
        // 100 give width 100, offsetX -50 and scaleX 10000, so x=100 becomes (100-50)*10000 =
        // 500000. A zero-width or zero-height bounds makes the scale infinite.
        double width = maxBounds.right - maxBounds.left;
        double height = maxBounds.top - maxBounds.bottom;

        offsetX = -maxBounds.left - width / 2.0;
        offsetY = -maxBounds.bottom - height / 2.0;

        scaleX = 1000000.0 / width;
        scaleY = 1000000.0 / height;
    }

    /**
     * Project WGS84 coordinates to map projection plane
     * @param lon longitude in degrees
     * @param lat latitude in degrees
     * @return projected position in projection plane
     */
    public MapPos fromWgs84(double lon, double lat) {
        Point2D.Double src = new Point2D.Double(lon, lat);
        Point2D.Double dst = new Point2D.Double();
        projection.transform(src, dst);

        return new MapPos(dst.x, dst.y);
    }

    /**
     * Unproject map projection plane coordinates to WGS84
     * @param x position in projection plane
     * @param y position in projection plane
     * @return latitude and longitude in degrees
     */
    public MapPos toWgs84(double x, double y) {
        Point2D.Double src = new Point2D.Double(x, y);
        Point2D.Double dst = new Point2D.Double();
        projection.inverseTransform(src, dst);

        return new MapPos(dst.x, dst.y);
    }

    /**
     * Get map plane coordinates from internal coordinates, used for internal rendering. Center is in 0,0 and the bounds span 10^6 units.
     * @param x internal x
     * @param y internal y
     * @return projected position x,y
     */
    public MapPos fromInternal(double x, double y) {
        // This is the exact inverse of toInternal: it undoes the scale first, then the offset.
        return new MapPos((x/scaleX)-offsetX, (y/scaleY)-offsetY);
    }

    /**
     * Get internal coordinates from projected (x,y), used for internal calucations and rendering.
     * Center is in 0,0 and the bounds span 10^6 units.
     * @param x projected x
     * @param y projected y
     * @return MapPos x,y
     */
    public ImmutableMapPos toInternal(double x, double y) {
        return new ImmutableMapPos((x + offsetX) * scaleX, (y + offsetY) * scaleY);
    }

    /**
     * Get distortion at location in the map projection.
     * @param x projected x-coord
     * @param y projected y-coord
     * @return point scale
     */
    public float pointScale(double x, double y) {
        Point2D.Double src = new Point2D.Double(x, y);
        Point2D.Double dst = new Point2D.Double();
        projection.inverseTransform(src, dst);
        // After the inverse transform, dst.y is latitude in degrees. The factor is 1/cos(lat),
        // e.g. 2.0 at 60 degrees, and it grows without bound toward the poles.
        double factor = 1.0 / Math.cos(Math.toRadians(dst.y));
        return (float)factor;
    }

    /**
     * Get transformation matrix from entity local coordinates to internal map coordinates.
     * Can be overridden in projections that define relation to standard cartesian coordinate system differently,
     * e.g. where Y or Z is on the descending direction.
     * @param x map X coordinate
     * @param y map Y coordinate
     * @param z map Z coordinate
     * @return local-to-map transformation matrix
     */
    public double[] internalTransformationMatrix(double x, double y, double z) {
        float scale = pointScale(x, y);
        // Z uses the smaller axis scale so heights are not stretched when the bounds are not
        // square.
        double unitScale = Math.min(scaleX, scaleY);
        // This is a column-major 4x4 matrix as used by OpenGL. Entries not set below stay 0 from
        // array creation.
        double[] matrix = new double[16];
        matrix[0] = scale * scaleX;
        matrix[5] = scale * scaleY;
        matrix[10] = scale * unitScale;
        // The translation equals toInternal(x, y), with z scaled by unitScale.
        matrix[12] = (x + offsetX) * scaleX;
        matrix[13] = (y + offsetY) * scaleY;
        matrix[14] = z * unitScale;
        matrix[15] = 1;
        return matrix;
    }

    /**
     * Name of Projection
     * @return name
     */
    public String name() {
        return "NA";
    }

}
