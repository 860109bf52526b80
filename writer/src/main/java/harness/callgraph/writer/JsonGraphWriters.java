package harness.callgraph.writer;

import harness.callgraph.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * <p>
 * The JSON writers. The coverage file holds one JSON object a line: {"test":"T","source":"F"} for a coverage
 * relation and {"test":"T","alwaysRun":true} for an always-run test. The calls file holds the two domain hashes
 * of a call graph edge as "from,to" a line.
 * </p>
 */
public final class JsonGraphWriters {

    private JsonGraphWriters() {
    }

    /**
     * A singular, buffered pair of JSON files.
     */
    public static class Singular extends AbstractGraphWriter.Singular {

        public Singular(File directory, int buffer) {
            super(directory, buffer);
        }

        @Override
        protected void onFlushRelations(Writer writer) throws IOException {
            writeRelations(writer, relations);
        }

        @Override
        protected void onFlushCalls(Writer writer) throws IOException {
            writeCalls(writer, calls);
        }

        @Override
        protected void onFlushAlwaysRun(Writer writer) throws IOException {
            writeAlwaysRun(writer, alwaysRun);
        }
    }

    /**
     * A thread that drains the shared queue into buffered JSON files.
     */
    public static class BufferingHandlerThread extends AbstractGraphWriter.BufferingHandlerThread {

        public BufferingHandlerThread(Logger logger, File directory, BlockingQueue<Object> queue, int buffer) {
            super(logger, directory, queue, "json", buffer);
        }

        @Override
        protected void onFlushRelations(Writer writer) throws IOException {
            writeRelations(writer, relations);
        }

        @Override
        protected void onFlushCalls(Writer writer) throws IOException {
            writeCalls(writer, calls);
        }

        @Override
        protected void onFlushTestNodeAlwaysRun(Writer writer) throws IOException {
            writeAlwaysRun(writer, nodes);
        }
    }

    /**
     * A thread that drains the shared queue into JSON files, one element at a time.
     */
    public static class NonBufferingHandlerThread extends AbstractGraphWriter.NonBufferingHandlerThread {

        public NonBufferingHandlerThread(Logger logger, File directory, BlockingQueue<Object> queue) {
            super(logger, directory, queue, "json");
        }

        @Override
        protected void onFlushRelation(Writer writer, AbstractGraphWriter.Relation relation) throws IOException {
            writeRelations(writer, List.of(relation));
        }

        @Override
        protected void onFlushCall(Writer writer, AbstractGraphWriter.Call call) throws IOException {
            writeCalls(writer, List.of(call));
        }

        @Override
        protected void onFlushAlwaysRun(Writer writer, String node) throws IOException {
            writeAlwaysRun(writer, List.of(node));
        }
    }

    private static void writeRelations(Writer writer, Iterable<AbstractGraphWriter.Relation> relations) throws IOException {
        for (AbstractGraphWriter.Relation relation : relations)
            writer.write("{\"test\":" + quote(relation.test) + ",\"source\":" + quote(relation.source) + "}\n");
    }

    private static void writeCalls(Writer writer, Iterable<AbstractGraphWriter.Call> calls) throws IOException {
        for (AbstractGraphWriter.Call call : calls)
            writer.write(call.from + "," + call.to + "\n");
    }

    private static void writeAlwaysRun(Writer writer, Iterable<String> tests) throws IOException {
        for (String test : tests)
            writer.write("{\"test\":" + quote(test) + ",\"alwaysRun\":true}\n");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
