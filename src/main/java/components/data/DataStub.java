/*
 * Holds raw data text that toString returns and that Hash.toString copies without quoting.
 */
package components.data;

public class DataStub {
    protected String contents;

    public String toString() {
        return contents;
    }
}
