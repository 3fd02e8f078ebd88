// Stand-in for the printer maker's SDK (net.posprinter), written from XPrinter's calls.
package net.posprinter.posprinterface;

/** The outcome of one binder task, told on the main thread. */
public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
