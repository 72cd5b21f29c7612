/*
 * Defines a thread whose run blocks in one endless sleep; an interrupt is the only way out, after
 * which run simply returns.
 */
package app.webview.support

/**
 * The thread that getDynamiteClassLoader starts and later finds by name. It only waits, so that it stays alive; its
 * context class loader is set from outside.
 */
class DynamiteLoaderThread(group: ThreadGroup, name: String) : Thread(group, name) {
    override fun run() {
        try {
            sleep(Long.MAX_VALUE)
        } catch (e: InterruptedException) {
            // Interrupted: the thread ends.
        }
    }
}
