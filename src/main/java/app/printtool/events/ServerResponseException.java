/*
 * Checked exception whose message prefixes the given detail with a fixed invalid-response text.
 */
package app.printtool.events;

public class ServerResponseException extends Exception {
    public ServerResponseException(String message) {
        super("Invalid server response: " + message);
    }
}
