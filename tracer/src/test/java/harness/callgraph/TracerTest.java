/*
 * Feeds a Tracer enter and exit calls by hand, with a writer that logs every call made to it, to
 * check how tests, edges and always-run marks arise.
 */
package harness.callgraph;

import harness.callgraph.logger.Logger;
import harness.callgraph.writer.GraphWriter;
import harness.callgraph.writer.GraphWriterFeedback;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TracerTest {

    @Test
    void eachOutermostFunctionIsATestAndAlwaysRunEndsItsRecords() {
        List<String> seen = new ArrayList<>();
        Tracer tracer = new Tracer(new Logger(), () -> new GraphWriter() {
            public void onInitial() {
                seen.add("onInitial");
            }

            public GraphWriterFeedback edge(String test, String from, String to) {
                seen.add(test + ": " + from + " -> " + to);
                // Only the call into q.Full.put() is answered ALWAYS_RUN, so the tracer marks
                // second() and asks the writer about nothing more in it.
                return to.equals("q.Full.put()") ? GraphWriterFeedback.ALWAYS_RUN : GraphWriterFeedback.CONSUMED;
            }

            public void alwaysRun(String test) {
                seen.add("alwaysRun " + test);
            }

            public void close() {
            }
        });
        tracer.enter("t.T.first()");
        tracer.enter("a.A.<init>()"); // a constructor that threw: its exit is never seen
        // Exiting first() also pops the constructor frame still above it, so the stack empties and
        // second() begins a new test with its own onInitial.
        tracer.exit("t.T.first()");
        tracer.enter("t.T.second()");
        tracer.enter("q.Full.put()");
        tracer.exit("q.Full.put()");
        // No edge is logged for this call, since second() is already marked always-run.
        tracer.enter("a.A.m()");
        tracer.exit("a.A.m()");
        tracer.exit("t.T.second()");
        assertEquals(List.of("onInitial", "t.T.first(): t.T.first() -> a.A.<init>()",
                "onInitial", "t.T.second(): t.T.second() -> q.Full.put()", "alwaysRun t.T.second()"), seen);
    }
}
