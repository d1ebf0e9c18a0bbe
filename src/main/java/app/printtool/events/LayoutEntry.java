/*
 * A keyed entry whose label stays an empty string until set.
 */
package app.printtool.events;

public final class LayoutEntry {
    public final String key;
    public String label = "";

    public LayoutEntry(String key, int offset, int length) {
        this.key = key;
    }
}
