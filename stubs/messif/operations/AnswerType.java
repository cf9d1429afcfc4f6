// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.operations;

public enum AnswerType {
    ORIGINAL_OBJECTS
}
