// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.objects.impl;

import java.io.IOException;
import java.io.OutputStream;

import messif.objects.LocalAbstractObject;

public class ObjectString extends LocalAbstractObject {
    private final String text;

    public ObjectString(String text) {
        this.text = text;
    }

    public String getStringData() {
        return text;
    }

    /**
     * 0 for equal strings, 1 otherwise.
     */
    @Override
    public float getDistance(LocalAbstractObject obj) {
        return text.equals(((ObjectString) obj).text) ? 0 : 1;
    }

    @Override
    protected void writeData(OutputStream stream) throws IOException {
        stream.write((text + "\n").getBytes());
    }
}
