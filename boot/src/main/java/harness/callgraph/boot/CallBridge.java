package harness.callgraph.boot;

/**
 * The static entry that instrumented classes call at the start and the end of each traced function. It lies on the
 * bootstrap class path, so that classes of every class loader see the same listener.
 */
public final class CallBridge {

    /**
     * The listener that the Tracer registers before any class is instrumented.
     */
    public static volatile CallListener listener;

    private CallBridge() {
    }

    public static void enter(String function) {
        listener.enter(function);
    }

    public static void exit(String function) {
        listener.exit(function);
    }
}
