// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.objects;

public interface DistanceFunction<T> {
    float getDistance(T o1, T o2);

    Class<? extends T> getDistanceObjectClass();
}
