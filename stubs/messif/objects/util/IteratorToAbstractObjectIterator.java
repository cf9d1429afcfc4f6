// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.objects.util;

import java.util.Iterator;

import messif.objects.LocalAbstractObject;

public class IteratorToAbstractObjectIterator<T extends LocalAbstractObject> implements AbstractObjectIterator<T> {
    private final Iterator<?> iterator;

    public IteratorToAbstractObjectIterator(Iterator<?> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        return (T) iterator.next();
    }
}
