// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.objects.util;

import java.util.Iterator;

import messif.objects.LocalAbstractObject;

public interface AbstractObjectIterator<T extends LocalAbstractObject> extends Iterator<T> {
}
