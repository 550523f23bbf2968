/*
 * Keeps one TsfCoreContext per thread, created on the first get(). Without remove(), a pooled
 * thread carries the old context into its next task.
 */
package org.springframework.tsf.core.context;

public class TsfCoreContextHolder {

    static final ThreadLocal<TsfCoreContext> CONTEXTS = new ThreadLocal<>();

    public static TsfCoreContext get() {
        if (null == CONTEXTS.get()) {
            CONTEXTS.set(new TsfCoreContext());
        }
        return CONTEXTS.get();
    }

    public static void set(TsfCoreContext tsfCoreContext) {
        CONTEXTS.set(tsfCoreContext);
    }

    public static void remove() {
        CONTEXTS.remove();
    }
}
