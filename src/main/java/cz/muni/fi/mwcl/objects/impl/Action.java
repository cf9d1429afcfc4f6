package cz.muni.fi.mwcl.objects.impl;

/**
 * An action, written as a line of its locator.
 */
public class Action {
    private final String locator;

    public Action(String locator) {
        this.locator = locator;
    }

    @Override
    public String toString() {
        return locator + "\n";
    }
}
