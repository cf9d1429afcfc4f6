package cz.muni.fi.mwcl.objects;

/**
 * An object that can be clustered by its distances.
 */
public interface Clusterable {
    String getLocator();

    float getDistance(Clusterable other);
}
