/*
 * Callback through which background work reports completion with a success flag.
 */
package ua.zp.zounb.readersroom;

public interface IAsyncNotifier {
    void taskComplete(boolean status);
}
