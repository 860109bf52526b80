package harness.callgraph.writer;

import harness.callgraph.graph.StackNode;
import harness.callgraph.logger.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * General functionality for flushing coverage relations to disk. Supports buffering and parallel writing.
 */
public abstract class AbstractGraphWriter implements GraphWriter {

    /**
     * The default has no per-run state to reset; WithCumulativeTimeout overrides this to restart
     * its wait budget.
     */
    @Override
    public void onInitial() {
        // do nothing
    }

    /**
     * <p>
     * Representation of a coverage relation, which is a function's identifier and a test case identifier.
     * </p>
     */
    protected static class Relation {

        /**
         * The source of the call where the coverage was recorded.
         */
        protected final String source;

        /**
         * The identifier of the test case for which the coverage was recorded.
         */
        protected final String test;

        /**
         * Creates a new relation.
         *
         * @param source The source resulting in the request that generated coverage.
         * @param test   The test case for which coverage was recorded.
         */
        protected Relation(String source, String test) {
            this.source = source;
            this.test = test;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing getClass() rather than using instanceof makes a subclass instance never
            // equal to a Relation.
            if (o == null || getClass() != o.getClass()) return false;
            Relation relation = (Relation) o;
            // source and test must be non-null, because equals and hashCode dereference them.
            if (!source.equals(relation.source)) return false;
            return test.equals(relation.test);
        }

        @Override
        public int hashCode() {
            // Combines both fields with the factor 31, consistent with equals, so the HashSet
            // buffers drop exact duplicates.
            int result = source.hashCode();
            result = 31 * result + test.hashCode();
            return result;
        }
    }

    /**
     * <p>
     * Represents an edge within the call graph.
     * </p>
     */
    protected static class Call {

        /**
         * The origin domain of the call represented by this edge.
         */
        final int from;

        /**
         * The target domain of the call represented by this edge.
         */
        final int to;

        /**
         * Creates a new edge.
         *
         * @param from The origin domain of the call represented by this edge.
         * @param to   The target domain of the call represented by this edge.
         */
        protected Call(int from, int to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Call call = (Call) o;
            if (from != call.from) return false;
            return to == call.to;
        }

        @Override
        public int hashCode() {
            // For example, from 2 and to 3 give 31 * 2 + 3 = 65. Edges are compared only by these
            // two int values.
            int result = from;
            result = 31 * result + to;
            return result;
        }
    }

    /**
     * <p>
     * Adds buffering functionality to a call graph writer.
     * </p>
     */
    protected static abstract class Buffering extends AbstractGraphWriter {

        /**
         * The number of elements to accumulate before flushing the buffers to disk.
         */
        private final int buffer;

        /**
         * The accumulated coverage relations that were not duplicates.
         */
        protected final Set<Relation> relations = new HashSet<Relation>();

        /**
         * The accumulated call graph edges that were not duplicates.
         */
        protected final Set<Call> calls = new HashSet<Call>();

        /**
         * The test cases that are always executing the full test suite.
         */
        protected final Collection<String> alwaysRun = new ArrayList<String>();

        /**
         * Creates a new buffering call graph writer.
         *
         * @param buffer The number of elements to aggregate before writing to disk.
         */
        protected Buffering(int buffer) {
            this.buffer = buffer;
        }

        /* (non-Javadoc)
         * @see harness.callgraph.writer.GraphWriter#edge(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
        public GraphWriterFeedback edge(String test, String from, String to) throws IOException {
            boolean newRelations;
            // The result of add() is kept even when no flush happens, so the feedback below
            // reflects whether this relation was new. A flush happens only when a new entry makes
            // the size equal to buffer exactly. A buffer of 1 flushes every new entry, and a
            // buffer of zero or less only flushes in close().
            if ((newRelations = relations.add(new Relation(to, test))) && relations.size() == buffer) {
                onFlushRelations();
                // Clearing only after the flush returns means that, if the flush throws, the
                // entries stay buffered and the exception skips the call-edge step below. After a
                // clear, the same relation counts as new again and can be written a second time.
                relations.clear();
            }
            boolean newCalls;
            if ((newCalls = calls.add(new Call(StackNode.domainHashCode(from, false), StackNode.domainHashCode(to, false)))) && calls.size() == buffer) {
                onFlushCalls();
                calls.clear();
            }
            // CONSUMED when either the relation or the edge was new. FILTERED only when both were
            // duplicates of the current buffers.
            return newRelations || newCalls ? GraphWriterFeedback.CONSUMED : GraphWriterFeedback.FILTERED;
        }

        /* (non-Javadoc)
         * @see harness.callgraph.writer.GraphWriter#alwaysRun(java.lang.String)
         */
        @Override
        public void alwaysRun(String test) throws IOException {
            // alwaysRun is a list, so add() is always true and duplicate test names are kept and
            // counted toward buffer.
            if (alwaysRun.add(test) && alwaysRun.size() == buffer) {
                onFlushAlwaysRun();
                alwaysRun.clear();
            }
        }

        /*
         * (non-Javadoc)
         * @see harness.callgraph.writer.GraphWriter#close()
         */
        @Override
        public void close() throws IOException {
            // Writes whatever is below the buffer threshold. Empty sets are skipped so no empty
            // write reaches the files.
            if (!relations.isEmpty())
                onFlushRelations();
            if (!calls.isEmpty())
                onFlushCalls();
            if (!alwaysRun.isEmpty())
                onFlushAlwaysRun();
        }

        /**
         * <p>
         * This callback is invoked when the accumulated coverage relations should be written to disk.
         * </p>
         *
         * @throws IOException In case that the flushing to disk failed.
         */
        protected abstract void onFlushRelations() throws IOException;

        /**
         * <p>
         * This callback is invoked when the accumulated call graph edges should be written to disk.
         * </p>
         *
         * @throws IOException In case that the flushing to disk failed.
         */
        protected abstract void onFlushCalls() throws IOException;

        /**
         * <p>
         * This callback is invoked when the accumulated always run test cases should be written to disk.
         * </p>
         *
         * @throws IOException In case that the flushing to disk failed.
         */
        protected abstract void onFlushAlwaysRun() throws IOException;
    }

    /**
     * <p>
     * Represents a singular, buffered output file.
     * </p>
     */
    protected static abstract class Singular extends Buffering {

        /**
         * Provides access to a writer for the coverage relations.
         */
        private final WriterGenerator relationsGenerator;

        /**
         * Provides access to a writer for the accumulated call graph edges.
         */
        private final WriterGenerator callsGenerator;

        /**
         * Creates a singular, buffering call graph writer where the filename is randomized to avoid overwriting.
         *
         * @param directory The directory where the file should be written to.
         * @param buffer    The size of the buffer before flushing to disk.
         */
        protected Singular(File directory, int buffer) {
            super(buffer);
            // A random name keeps several writers in the same directory from appending to each
            // other's files.
            UUID uid = UUID.randomUUID();
            File relations = new File(directory, "coverage-" + uid + ".json");
            // Both files share one random UUID, so a coverage file and its calls file can be
            // paired by name. Append mode lets each flush reopen the file without losing earlier
            // flushes.
            relationsGenerator = () -> new BufferedWriter(new OutputStreamWriter(new FileOutputStream(relations, true), StandardCharsets.UTF_8));
            File calls = new File(directory, "calls-" + uid + ".csv");
            callsGenerator = () -> new BufferedWriter(new OutputStreamWriter(new FileOutputStream(calls, true), StandardCharsets.UTF_8));
        }

        /**
         * Creates a singular, buffering call graph writer.
         *
         * @param relationsGenerator The generator for the coverage relations.
         * @param callsGenerator     The generator for the call graph edges.
         * @param buffer             The size of the buffer before flushing to disk.
         */
        protected Singular(WriterGenerator relationsGenerator, WriterGenerator callsGenerator, int buffer) {
            super(buffer);
            this.relationsGenerator = relationsGenerator;
            this.callsGenerator = callsGenerator;
        }

        /*
         * (non-Javadoc)
         * @see harness.callgraph.writer.AbstractGraphWriter.Buffering#onFlushRelations()
         */
        @Override
        protected void onFlushRelations() throws IOException {
            try (Writer writer = relationsGenerator.open()) {
                onFlushRelations(writer);
            }
        }

        /*
         * (non-Javadoc)
         * @see harness.callgraph.writer.AbstractGraphWriter.Buffering#onFlushCalls()
         */
        @Override
        protected void onFlushCalls() throws IOException {
            try (Writer writer = callsGenerator.open()) {
                onFlushCalls(writer);
            }
        }

        /*
         * (non-Javadoc)
         * @see harness.callgraph.writer.AbstractGraphWriter.Buffering#onFlushAlwaysRun()
         */
        @Override
        protected void onFlushAlwaysRun() throws IOException {
            // Always-run tests are written to the coverage relations file, not to the calls file.
            try (Writer writer = relationsGenerator.open()) {
                onFlushAlwaysRun(writer);
            }
        }

        /**
         * <p>
         * This callback is invoked when the accumulated coverage relations should be written to a writer.
         * </p>
         *
         * @param writer The writer to flush to.
         * @throws IOException In case that the flushing to disk failed.
         */
        protected abstract void onFlushRelations(Writer writer) throws IOException;

        /**
         * <p>
         * This callback is invoked when the accumulated call graph edges should be written to a writer.
         * </p>
         *
         * @param writer The writer to flush to.
         * @throws IOException In case that the flushing to disk failed.
         */
        protected abstract void onFlushCalls(Writer writer) throws IOException;

        /**
         * <p>
         * This callback is invoked when the accumulated always run test cases should be written to a writer.
         * </p>
         *
         * @param writer The writer to flush to.
         * @throws IOException In case that the flushing to disk failed.
         */
        protected abstract void onFlushAlwaysRun(Writer writer) throws IOException;
    }

    /**
     * <p>
     * Represents a generic concurrent writer to a shared queue.
     * </p>
     */
    public static abstract class Concurrent extends AbstractGraphWriter {

        /**
         * The queue to write the coverage relations or global call graph edges to onto.
         */
        private final BlockingQueue<Object> queue;

        /**
         * The remaining timeout until aborting with an OA.
         */
        final int timeout;

        /**
         * Creates a concurrent writer to a queue.
         *
         * @param queue   The queue that is shared across all call graph tracers that are executed.
         * @param timeout The timeout in milliseconds before aborting to identify an optimistic assumption.
         */
        protected Concurrent(BlockingQueue<Object> queue, int timeout) {
            this.queue = queue;
            this.timeout = timeout;
        }

        /**
         * <p>
         * Represents an invocation of {@link GraphWriter#edge(String, String, String)} with a given timeout.
         * </p>
         *
         * @param test    The test case for which the coverage edge should be recorded.
         * @param from    The origin node for the edge that was executed.
         * @param to      The destination node for the edge that was executed.
         * @param timeout The number of milliseconds to use for a timeout. Zero signifies an indefinite wait.
         * @return Either {@link GraphWriterFeedback#CONSUMED} to signal that the call should be traced, or
         * {@link GraphWriterFeedback#ALWAYS_RUN} to indicate that the test case should not be traced.
         */
        GraphWriterFeedback edge(final String test, final String from, final String to, final int timeout) {
            // The && means the call edge is only offered after the relation was accepted. If the
            // relation is enqueued but the call edge times out, the result is still ALWAYS_RUN,
            // even though the relation stays on the queue.
            if (addToQueue(queue, new Relation(to, test), timeout) && addToQueue(queue, new Call(StackNode.domainHashCode(from, false), StackNode.domainHashCode(to, false)), timeout))
                return GraphWriterFeedback.CONSUMED;
            else
                return GraphWriterFeedback.ALWAYS_RUN;
        }

        /*
         * (non-Javadoc)
         * @see harness.callgraph.writer.GraphWriter#alwaysRun(java.lang.String)
         */
        @Override
        public void alwaysRun(String test) throws IOException {
            // Always-run entries wait without limit, and the result of addToQueue is not used.
            addToQueue(queue, test, 0);
        }

        /*
         * (non-Javadoc)
         * @see harness.callgraph.writer.GraphWriter#close()
         */
        @Override
        public void close() {
            // do nothing
        }

        /**
         * <p>
         * Puts the given object onto the queue. If the thread is interrupted while waiting, the interrupt flag is
         * restored and the object is reported as not added.
         * </p>
         *
         * @param queue   The blocking queue, in which the event should be added.
         * @param event   The event to be added to the queue.
         * @param timeout The number of milliseconds to use for a timeout. Zero signifies an indefinite wait.
         * @return Whether the event was added to the queue.
         */
        private static boolean addToQueue(BlockingQueue<Object> queue, Object event, int timeout) {
            boolean interrupted = false;
            try {
                // A timeout of zero means put(), which waits without limit. Any other value goes
                // to offer(), and a refusal after that wait is reported as false.
                if (timeout == 0)
                    queue.put(event);
                else if (!queue.offer(event, timeout, TimeUnit.MILLISECONDS))
                    return false;
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
            if (interrupted) {
                // The interrupt flag is restored so code further up the stack still sees the
                // interrupt; the event is reported as not added.
                Thread.currentThread().interrupt();
                return false;
            }
            return true;
        }

        /**
         * <p>
         * Represents a concurrent writer to a queue with the same timeout for every edge.
         * </p>
         */
        public static class WithFixedTimeout extends Concurrent {

            /**
             * Creates a concurrent writer to a queue.
             *
             * @param queue   The queue that is shared across all call graph tracers that are executed.
             * @param timeout The timeout in milliseconds before aborting to identify an optimistic assumption.
             */
            public WithFixedTimeout(BlockingQueue<Object> queue, int timeout) {
                super(queue, timeout);
            }

            /*
             * (non-Javadoc)
             * @see harness.callgraph.writer.GraphWriter#edge(java.lang.String, java.lang.String, java.lang.String)
             */
            @Override
            public GraphWriterFeedback edge(final String test, final String from, final String to) {
                return super.edge(test, from, to, timeout);
            }
        }

        /**
         * <p>
         * Represents a concurrent writer to a queue with a cumulative timeout.
         * </p>
         */
        public static class WithCumulativeTimeout extends Concurrent {

            /**
             * The amount of cumulative microseconds that are waited since onInitial() was called the last time.
             */
            private int accumulated;

            /**
             * Creates a concurrent writer to a queue.
             *
             * @param queue   The queue that is shared across all call graph tracers that are executed.
             * @param timeout The timeout in milliseconds before aborting to identify an optimistic assumption.
             */
            public WithCumulativeTimeout(BlockingQueue<Object> queue, int timeout) {
                super(queue, timeout);
            }

            /*
             * (non-Javadoc)
             * @see harness.callgraph.writer.GraphWriter#onInitial()
             */
            @Override
            public void onInitial() {
                // Starts a fresh wait budget of timeout for the next run.
                accumulated = 0;
            }

            /*
             * (non-Javadoc)
             * @see harness.callgraph.writer.GraphWriter#edge(java.lang.String, java.lang.String, java.lang.String)
             */
            @Override
            public GraphWriterFeedback edge(final String test, final String from, final String to) {
                // The budget shrinks with every waited edge, so later edges get less time than
                // earlier ones. accumulated counts microseconds and timeout milliseconds, so the
                // waited time is turned into milliseconds before the two are compared.
                int remaining = timeout - accumulated / 1_000;
                // Once the budget is used up, edges are not queued at all and ALWAYS_RUN is
                // returned until onInitial() resets accumulated.
                if (remaining > 0) {
                    long time = System.nanoTime();
                    GraphWriterFeedback feedback = super.edge(test, from, to, remaining);
                    // Elapsed nanoseconds divided by 1_000; for example, a wait of 2_500_000 ns
                    // adds 2_500 to accumulated.
                    accumulated += (System.nanoTime() - time) / 1_000;
                    return feedback;
                } else
                    return GraphWriterFeedback.ALWAYS_RUN;
            }
        }
    }

    /**
     * <p>
     * Represents a client-side, concurrent, buffering writer that passes its buffered data on to a shared queue.
     * </p>
     */
    public static class ConcurrentBuffering extends Buffering {

        /**
         * The queue that is used for concurrent operations.
         */
        private final BlockingQueue<Object> queue;

        /**
         * Creates a new buffering call graph writer that passes all data on to a shared queue.
         *
         * @param queue  The queue that is shared across all call graph tracers that are executed.
         * @param buffer The number of coverage tuples to buffer internally.
         */
        public ConcurrentBuffering(BlockingQueue<Object> queue, int buffer) {
            super(buffer);
            this.queue = queue;
        }

        /*
         * (non-Javadoc)
         * @see harness.callgraph.writer.AbstractGraphWriter.Buffering#onFlushRelations()
         */
        @Override
        protected void onFlushRelations() {
            // Each element is queued separately and without a time limit. The handler threads
            // dispatch on Relation, Call and String, and an element that is not added after an
            // interrupt is dropped, because Buffering clears the set anyway.
            for (Relation relation : relations)
                Concurrent.addToQueue(queue, relation, 0);
        }

        /*
         * (non-Javadoc)
         * @see harness.callgraph.writer.AbstractGraphWriter.Buffering#onFlushCalls()
         */
        @Override
        protected void onFlushCalls() {
            for (Call call : calls)
                Concurrent.addToQueue(queue, call, 0);
        }

        /*
         * (non-Javadoc)
         * @see harness.callgraph.writer.AbstractGraphWriter.Buffering#onFlushAlwaysRun()
         */
        @Override
        protected void onFlushAlwaysRun() {
            for (String node : alwaysRun)
                Concurrent.addToQueue(queue, node, 0);
        }
    }

    /**
     * <p>
     * A thread that drains the shared queue and writes its elements to disk.
     * </p>
     */
    protected static abstract class HandlerThread extends Thread implements AutoCloseable {

        /**
         * Used to signalize the end of the queue.
         */
        protected static final Object SIGNAL = new Object();

        /**
         * The logger that is used in case of error messages.
         */
        protected final Logger logger;

        /**
         * Provides access to a new writer for the coverage relations.
         */
        protected final WriterGenerator relationsGenerator;

        /**
         * Provides access to a new writer for the accumulated call graph edges.
         */
        protected final WriterGenerator callsGenerator;

        /**
         * The queue that is shared across all call graph tracers that are executed.
         */
        protected final BlockingQueue<Object> queue;

        /**
         * A latch that is only decreased once this thread is completed for the shutdown phase.
         */
        protected final CountDownLatch completed = new CountDownLatch(1);

        /**
         * Creates a new handler thread.
         *
         * @param logger    The logger that is being used for exceptional messages.
         * @param directory The directory where the file should be written to.
         * @param queue     The queue that is shared across all call graph tracers that are executed.
         */
        protected HandlerThread(Logger logger, File directory, BlockingQueue<Object> queue, String suffix) {
            this.logger = logger;
            UUID uid = UUID.randomUUID();
            // The suffix only sets the extension of the coverage file; the calls file is always
            // ".csv". Both names share one UUID.
            File relations = new File(directory, "coverage-" + uid + "." + suffix);
            relationsGenerator = () -> new BufferedWriter(new OutputStreamWriter(new FileOutputStream(relations, true), StandardCharsets.UTF_8));
            File calls = new File(directory, "calls-" + uid + ".csv");
            callsGenerator = () -> new BufferedWriter(new OutputStreamWriter(new FileOutputStream(calls, true), StandardCharsets.UTF_8));
            this.queue = queue;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.AutoCloseable#close()
         */
        @Override
        public void close() throws InterruptedException {
            // SIGNAL goes behind every event already queued, so all earlier events are handled
            // before the thread stops. put() blocks while the queue is full.
            queue.put(SIGNAL);
            // The latch is counted down only after the remaining buffers are written, so close()
            // returns only once the final flush has finished or failed.
            completed.await();
        }
    }

    /**
     * <p>
     * A thread that drains the shared queue and buffers its elements before writing them to disk.
     * </p>
     */
    protected static abstract class BufferingHandlerThread extends HandlerThread {

        /**
         * The number of elements to accumulate before flushing the buffers to disk.
         */
        private final int buffer;

        /**
         * The accumulated coverage relations that were not duplicates.
         */
        protected final Set<Relation> relations = new HashSet<Relation>();

        /**
         * The accumulated call graph edges that were not duplicates.
         */
        protected final Set<Call> calls = new HashSet<Call>();

        /**
         * The test cases that are always executing the full test suite.
         */
        protected final Set<String> nodes = new HashSet<String>();

        /**
         * Creates a new handler thread.
         *
         * @param logger    The logger that is being used for exceptional messages.
         * @param directory The directory where the file should be written to.
         * @param queue     The queue that is shared across all call graph tracers that are executed.
         * @param buffer    The number of elements to aggregate before writing to disk.
         */
        protected BufferingHandlerThread(Logger logger, File directory, BlockingQueue<Object> queue, String suffix, int buffer) {
            super(logger, directory, queue, suffix);
            this.buffer = buffer;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @SuppressWarnings("null")
        @Override
        public void run() {
            // Thread.interrupted() clears the flag as it tests it. An interrupt during take()
            // arrives as an InterruptedException instead, which also clears the flag; the catch
            // below logs it and the loop keeps waiting. Putting SIGNAL on the queue is what ends
            // the loop.
            outer: while (!Thread.interrupted())
                try {
                    Object event = queue.take();
                    if (event instanceof Relation) {
                        // The set is cleared only after the flush returns normally. If writing
                        // throws, the entries stay buffered and the error is logged by the catch
                        // below.
                        if (relations.add((Relation) event) && relations.size() == buffer) {
                            try (Writer writer = relationsGenerator.open()) {
                                onFlushRelations(writer);
                            }
                            relations.clear();
                        }
                    } else if (event instanceof Call) {
                        if (calls.add((Call) event) && calls.size() == buffer) {
                            try (Writer writer = callsGenerator.open()) {
                                onFlushCalls(writer);
                            }
                            calls.clear();
                        }
                    } else if (event instanceof String) {
                        if (nodes.add((String) event) && nodes.size() == buffer) {
                            // Always-run nodes are written through the relations writer, into the
                            // same file as the coverage relations.
                            try (Writer writer = relationsGenerator.open()) {
                                onFlushTestNodeAlwaysRun(writer);
                            }
                            nodes.clear();
                        }
                    } else if (event == SIGNAL)
                        break outer;
                    else
                        logger.error("Writer - Unexpected element on queue: %s", event);
                } catch (Throwable t) {
                    // Errors are caught per event so one failed write does not stop the thread.
                    logger.error("Writer - Error during concurrent data write", t);
                }
            logger.info("Completed call graph writer thread - flushing remaining nodes");
            // A single try covers all three final flushes, so a failure in one skips the ones
            // after it.
            try {
                if (!relations.isEmpty())
                    try (Writer writer = relationsGenerator.open()) {
                        onFlushRelations(writer);
                    }
                if (!calls.isEmpty())
                    try (Writer writer = callsGenerator.open()) {
                        onFlushCalls(writer);
                    }
                if (!nodes.isEmpty())
                    try (Writer writer = relationsGenerator.open()) {
                        onFlushTestNodeAlwaysRun(writer);
                    }
            } catch (Throwable t) {
                logger.error("Error during concurrent, buffered data write", t);
            } finally {
                // Counting down in finally keeps close() from waiting forever when the final flush
                // throws.
                completed.countDown();
            }
            logger.info("Completed call graph writer thread - remaining nodes are flushed from buffer");
        }

        /**
         * <p>
         * This callback is invoked when the accumulated coverage relations should be written to a writer.
         * </p>
         *
         * @param writer The writer to flush to.
         * @throws IOException In case that the flushing to disk failed.
         */
        protected abstract void onFlushRelations(Writer writer) throws IOException;

        /**
         * <p>
         * This callback is invoked when the accumulated call graph edges should be written to a writer.
         * </p>
         *
         * @param writer The writer to flush to.
         * @throws IOException In case that the flushing to disk failed.
         */
        protected abstract void onFlushCalls(Writer writer) throws IOException;

        /**
         * <p>
         * This callback is invoked when the accumulated always run test cases should be written to a writer.
         * </p>
         *
         * @param writer The writer to flush to.
         * @throws IOException In case that the flushing to disk failed.
         */
        protected abstract void onFlushTestNodeAlwaysRun(Writer writer) throws IOException;
    }

    /**
     * <p>
     * A thread that drains the shared queue and writes the data immediately to disk.
     * </p>
     */
    protected static abstract class NonBufferingHandlerThread extends HandlerThread {

        /**
         * Creates a new handler thread.
         *
         * @param logger    The logger that is being used for exceptional messages.
         * @param directory The directory where the file should be written to.
         * @param queue     The queue that is shared across all call graph tracers that are executed.
         */
        protected NonBufferingHandlerThread(Logger logger, File directory, BlockingQueue<Object> queue, String suffix) {
            super(logger, directory, queue, suffix);
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            while (!Thread.interrupted())
                try {
                    // Both writers are opened before take(), so the files are created or reopened
                    // in append mode while the thread is still waiting. They are closed after
                    // every single event, which pushes each written entry to disk before the next
                    // one is taken.
                    try (Writer relations = relationsGenerator.open(); Writer calls = callsGenerator.open()) {
                        Object event = queue.take();
                        if (event instanceof Relation)
                            onFlushRelation(relations, (Relation) event);
                        else if (event instanceof Call)
                            onFlushCall(calls, (Call) event);
                        else if (event instanceof String)
                            onFlushAlwaysRun(relations, (String) event);
                        else if (event != SIGNAL)
                            logger.error("Unexpected element on queue for unbuffered write: %s", event);
                        else
                            break;
                    }
                } catch (Throwable t) {
                    logger.error("Error during concurrent, unbuffered data write", t);
                }
            completed.countDown();
            logger.info("Completed call graph writer thread");
        }

        /**
         * <p>
         * This callback is invoked when a coverage relations should be written to a writer.
         * </p>
         *
         * @param writer   The writer to flush to.
         * @param relation The relation to flush for a unique function in the application.
         * @throws IOException In case that the flushing to disk failed.
         */
        protected abstract void onFlushRelation(Writer writer, Relation relation) throws IOException;

        /**
         * <p>
         * This callback is invoked when a call-relation should be written to a writer.
         * </p>
         *
         * @param writer The writer to flush to.
         * @param call   The calls for a unique domain that should be logged.
         * @throws IOException In case that the flushing to disk failed.
         */
        protected abstract void onFlushCall(Writer writer, Call call) throws IOException;

        /**
         * <p>
         * This callback is invoked when a test case should always be executed.
         * </p>
         *
         * @param writer The writer to flush to.
         * @param node   The node that always runs.
         * @throws IOException In case that the flushing to disk failed.
         */
        protected abstract void onFlushAlwaysRun(Writer writer, final String node) throws IOException;
    }
}
