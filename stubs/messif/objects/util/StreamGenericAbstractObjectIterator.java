// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.objects.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.NoSuchElementException;

import messif.objects.LocalAbstractObject;
import messif.objects.keys.AbstractObjectKey;

/**
 * Reads objects from a text file of two lines an object: its locator, then its data line, which
 * the object class's public constructor taking a BufferedReader reads.
 */
public class StreamGenericAbstractObjectIterator<T extends LocalAbstractObject> implements AbstractObjectIterator<T> {
    private final Constructor<? extends T> constructor;
    private final String fileName;
    private BufferedReader reader;
    private String nextLocator;

    public StreamGenericAbstractObjectIterator(Class<? extends T> objectClass, String fileName) throws IOException {
        try {
            this.constructor = objectClass.getConstructor(BufferedReader.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(objectClass + " has no public constructor taking a BufferedReader", e);
        }
        this.fileName = fileName;
        reset();
    }

    @Override
    public boolean hasNext() {
        return nextLocator != null;
    }

    @Override
    public T next() {
        if (nextLocator == null) {
            throw new NoSuchElementException();
        }
        try {
            T object = constructor.newInstance(reader);
            object.setObjectKey(new AbstractObjectKey(nextLocator));
            nextLocator = reader.readLine();
            return object;
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Cannot read the object " + nextLocator + " from " + fileName, e);
        }
    }

    /**
     * Starts again from the first object of the file.
     */
    public void reset() throws IOException {
        close();
        reader = new BufferedReader(new FileReader(fileName));
        nextLocator = reader.readLine();
    }

    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }
}
