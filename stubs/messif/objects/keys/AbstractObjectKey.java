// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.objects.keys;

public class AbstractObjectKey {
    private final String locatorURI;

    public AbstractObjectKey(String locatorURI) {
        this.locatorURI = locatorURI;
    }

    public String getLocatorURI() {
        return locatorURI;
    }
}
