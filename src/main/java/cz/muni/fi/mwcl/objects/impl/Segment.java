package cz.muni.fi.mwcl.objects.impl;

import cz.muni.fi.mwcl.objects.Clusterable;

import messif.objects.LocalAbstractObject;

/**
 * A data object as a Clusterable: its locator and its own distance.
 */
public class Segment implements Clusterable {
    private final LocalAbstractObject object;

    public Segment(LocalAbstractObject object) {
        this.object = object;
    }

    @Override
    public String getLocator() {
        return object.getLocatorURI();
    }

    @Override
    public float getDistance(Clusterable other) {
        return object.getDistance(((Segment) other).object);
    }
}
