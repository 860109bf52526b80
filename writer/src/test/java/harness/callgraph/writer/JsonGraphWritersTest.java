/*
 * Checks that the singular JSON writer and the three queue writers, through both handler threads,
 * leave the same coverage and calls files, and when queue writers give up on a test under fixed
 * and cumulative timeouts.
 */
package harness.callgraph.writer;

import harness.callgraph.logger.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import static harness.callgraph.writer.GraphWriterFeedback.ALWAYS_RUN;
import static harness.callgraph.writer.GraphWriterFeedback.CONSUMED;
import static harness.callgraph.writer.GraphWriterFeedback.FILTERED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonGraphWritersTest {

    /**
     * Three functions in two classes, a.A and b.B, so recorded calls cross between the classes
     * both ways.
     */
    private static final String A_M = "a.A.m(int)", B_N = "b.B.n(java.lang.String,a.A)", A_O = "a.A.o()";

    @Test
    void singularFiltersDuplicatesAndFlushesAtTheBufferSizeAndTheRestAtClose(@TempDir File dir) throws IOException {
        GraphWriter writer = new JsonGraphWriters.Singular(dir, 2);
        assertEquals(List.of(CONSUMED, FILTERED, CONSUMED), record(writer));
        // With a buffer of 2, the two taken edges fill it, so both relations are on disk before
        // close; each names the callee, so A_M never appears.
        assertEquals(Set.of(relation(B_N), relation(A_O)), lines(dir, "coverage-"));
        writer.alwaysRun("T");
        writer.close();
        assertRecords(dir);
    }

    @Test
    void queueWritersLeaveTheSameRecordsThroughEachHandlerThread(@TempDir File dir) throws Exception {
        for (String handler : List.of("buffering", "direct"))
            for (String client : List.of("fixed", "cumulative", "buffering")) {
                File out = new File(dir, handler + "-" + client);
                out.mkdir();
                // A queue of two fills quickly, so writers and handler must keep taking turns.
                BlockingQueue<Object> queue = new ArrayBlockingQueue<>(2);
                AbstractGraphWriter.HandlerThread thread = handler.equals("direct")
                        ? new JsonGraphWriters.NonBufferingHandlerThread(new Logger(), out, queue)
                        : new JsonGraphWriters.BufferingHandlerThread(new Logger(), out, queue, 2);
                thread.start();
                GraphWriter writer = client.equals("fixed") ? new AbstractGraphWriter.Concurrent.WithFixedTimeout(queue, 5_000)
                        : client.equals("cumulative") ? new AbstractGraphWriter.Concurrent.WithCumulativeTimeout(queue, 5_000)
                        : new AbstractGraphWriter.ConcurrentBuffering(queue, 2);
                writer.onInitial();
                record(writer);
                writer.alwaysRun("T");
                writer.close();
                // The writer closes before the handler, the same order Tracer.close uses.
                thread.close();
                assertRecords(out);
            }
    }

    @Test
    void fixedTimeoutAnswersAlwaysRunWhenTheQueueStaysFull() {
        BlockingQueue<Object> queue = new ArrayBlockingQueue<>(1);
        // The queue is full and nobody takes from it, so the 10 ms wait ends in ALWAYS_RUN.
        queue.add("full");
        assertEquals(ALWAYS_RUN, new AbstractGraphWriter.Concurrent.WithFixedTimeout(queue, 10).edge("T", A_M, B_N));
    }

    @Test
    void cumulativeTimeoutKeepsItsBudgetAcrossShortWaitsUntilOnInitial() throws Exception {
        BlockingQueue<Object> queue = new ArrayBlockingQueue<>(1);
        // Takes one element every 5 ms, so each edge waits a few milliseconds for room.
        Thread consumer = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(5);
                    queue.take();
                }
            } catch (InterruptedException ignored) {
                // the test is over
            }
        });
        consumer.start();
        GraphWriter writer = new AbstractGraphWriter.Concurrent.WithCumulativeTimeout(queue, 500);
        writer.onInitial();
        long start = System.nanoTime();
        int consumed = 0;
        // The loop goes on only while CONSUMED comes back, so the same edge must be taken again
        // and again rather than filtered.
        while (writer.edge("T", A_M, B_N) == CONSUMED)
            consumed++;
        long waited = (System.nanoTime() - start) / 1_000_000;
        assertTrue(consumed > 1, "edges consumed before the budget ran out: " + consumed);
        // No single wait comes near 500 ms, so running out after at least 400 ms shows the waits
        // add up: at about 5 ms a wait, the budget lasts some 100 edges.
        assertTrue(waited >= 400, "milliseconds waited before the budget ran out: " + waited);
        // Once spent, the budget stays spent even while the consumer keeps making room.
        assertEquals(ALWAYS_RUN, writer.edge("T", A_M, B_N));
        // onInitial starts a new test with a fresh budget, so test U is recorded again.
        writer.onInitial();
        assertEquals(CONSUMED, writer.edge("U", A_M, B_N));
        consumer.interrupt();
        consumer.join();
    }

    private static List<GraphWriterFeedback> record(GraphWriter writer) throws IOException {
        return List.of(writer.edge("T", A_M, B_N), writer.edge("T", A_M, B_N), writer.edge("T", B_N, A_O));
    }

    private static void assertRecords(File dir) throws IOException {
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        // Sorted, calls- comes before coverage-, and the two names must share their middle, as in
        // calls-X.csv and coverage-X.json.
        assertEquals(names[0].replaceAll("^calls-(.+)\\.csv$", "coverage-$1.json"), names[1]);
        assertEquals(Set.of(relation(B_N), relation(A_O), "{\"test\":\"T\",\"alwaysRun\":true}"), lines(dir, "coverage-"));
        // A_M to B_N gives a.A then b.B, B_N to A_O gives b.B then a.A; the repeated edge adds
        // nothing to the set.
        assertEquals(Set.of("a.A".hashCode() + "," + "b.B".hashCode(), "b.B".hashCode() + "," + "a.A".hashCode()), lines(dir, "calls-"));
    }

    private static String relation(String source) {
        return "{\"test\":\"T\",\"source\":\"" + source + "\"}";
    }

    private static Set<String> lines(File dir, String prefix) throws IOException {
        Set<String> lines = new HashSet<>();
        for (File file : dir.listFiles((d, name) -> name.startsWith(prefix)))
            lines.addAll(Files.readAllLines(file.toPath()));
        return lines;
    }
}
