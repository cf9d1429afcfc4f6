// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.algorithms;

public class Algorithm {
    private final String name;

    public Algorithm(String name) throws IllegalArgumentException {
        if (name == null) {
            throw new IllegalArgumentException("Algorithm name must not be null");
        }
        this.name = name;
    }
}
