// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.objects;

import java.io.IOException;
import java.io.OutputStream;

import messif.objects.keys.AbstractObjectKey;

/**
 * An object with a locator and its own distance. It is written as two lines, its locator and its
 * data line, which the subclass parses back in its constructor taking a BufferedReader.
 */
public abstract class LocalAbstractObject {
    private AbstractObjectKey objectKey;

    public String getLocatorURI() {
        return objectKey == null ? null : objectKey.getLocatorURI();
    }

    public void setObjectKey(AbstractObjectKey objectKey) {
        this.objectKey = objectKey;
    }

    public abstract float getDistance(LocalAbstractObject obj);

    public void write(OutputStream stream) throws IOException {
        stream.write((getLocatorURI() + "\n").getBytes());
        writeData(stream);
    }

    /**
     * Writes the data line, ended by a new line.
     */
    protected abstract void writeData(OutputStream stream) throws IOException;
}
