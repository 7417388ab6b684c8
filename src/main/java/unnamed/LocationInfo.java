/*
 * Plain mutable holder for a latitude and longitude pair.
 */
package unnamed;

/**
 * A device position in degrees, as the location source reports it.
 */
public class LocationInfo {
    public double latitude;
    public double longitude;
}
