package harness.callgraph.boot;

/**
 * Is told of every traced function that a thread enters and leaves; the Tracer registers one in {@link CallBridge}.
 */
public interface CallListener {

    void enter(String function);

    void exit(String function);
}
