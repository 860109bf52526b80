package harness.callgraph.writer;

import java.io.IOException;

/**
 * Records the coverage relations and call graph edges of the tests run on one thread.
 */
public interface GraphWriter {

    /**
     * Called when a new test starts on the thread.
     */
    void onInitial();

    /**
     * Records that the function {@code from} called the function {@code to} while {@code test} ran.
     *
     * @return Whether the edge was taken, was a duplicate, or means that the test should always run.
     * @throws IOException In case that the flushing to disk failed.
     */
    GraphWriterFeedback edge(String test, String from, String to) throws IOException;

    /**
     * Records that the test should always run, since its coverage could not be recorded.
     *
     * @throws IOException In case that the flushing to disk failed.
     */
    void alwaysRun(String test) throws IOException;

    /**
     * Writes whatever is still buffered.
     *
     * @throws IOException In case that the flushing to disk failed.
     */
    void close() throws IOException;
}
