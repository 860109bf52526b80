package harness.callgraph.writer;

/**
 * The answer of {@link GraphWriter#edge(String, String, String)}.
 */
public enum GraphWriterFeedback {
    /** The edge was recorded. */
    CONSUMED,
    /** The edge was a duplicate and dropped. */
    FILTERED,
    /** The edge could not be recorded, so the test should always run. */
    ALWAYS_RUN
}
