package harness.callgraph;

import harness.callgraph.boot.CallBridge;
import harness.callgraph.boot.CallListener;
import harness.callgraph.logger.Logger;
import harness.callgraph.writer.AbstractGraphWriter;
import harness.callgraph.writer.GraphWriter;
import harness.callgraph.writer.GraphWriterFeedback;
import harness.callgraph.writer.JsonGraphWriters;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Supplier;

import static net.bytebuddy.matcher.ElementMatchers.isConstructor;
import static net.bytebuddy.matcher.ElementMatchers.isMethod;

/**
 * <p>
 * Records, for each test, the functions that it reaches and the calls between their domains. A test is the
 * outermost traced method on a thread; each traced call nested in it is an edge of the thread's GraphWriter.
 * </p>
 */
public class Tracer implements CallListener {

    /**
     * The classes that are not traced: the JDK, the harness itself and the test and build frameworks.
     */
    private static final List<String> UNTRACED = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "harness.callgraph.", "net.bytebuddy.", "org.junit.", "junit.", "org.apache.maven.", "org.hamcrest.", "org.opentest4j.");

    /**
     * The traced frames of one thread and the writer for its tests.
     */
    private static class Run {

        final Deque<String> stack = new ArrayDeque<>();

        final GraphWriter writer;

        String test;

        boolean alwaysRun;

        Run(GraphWriter writer) {
            this.writer = writer;
        }
    }

    private final Logger logger;

    private final List<Run> runs = new ArrayList<>();

    private final ThreadLocal<Run> current;

    Tracer(Logger logger, Supplier<GraphWriter> writers) {
        this.logger = logger;
        current = ThreadLocal.withInitial(() -> {
            Run run = new Run(writers.get());
            synchronized (runs) {
                runs.add(run);
            }
            return run;
        });
    }

    /**
     * Reads the options, a comma-separated list of key=value, and traces the classes loaded from now on. A bad option
     * is thrown before anything is traced.
     */
    public static void premain(String arg, Instrumentation inst) {
        Map<String, String> options = new HashMap<>(Map.of("output", ".", "writer", "singular", "handler", "buffering",
                "buffer", "1000", "timeout", "100", "queue", "10000"));
        for (String option : (arg == null ? "" : arg).split(",")) {
            if (option.isEmpty())
                continue;
            String[] pair = option.split("=", 2);
            if (pair.length != 2 || !options.containsKey(pair[0]))
                throw new IllegalArgumentException("Tracer - unknown option: " + option);
            options.put(pair[0], pair[1]);
        }
        File output = new File(options.get("output"));
        int buffer = Integer.parseInt(options.get("buffer"));
        int timeout = Integer.parseInt(options.get("timeout"));
        BlockingQueue<Object> queue = new ArrayBlockingQueue<>(Integer.parseInt(options.get("queue")));
        Supplier<GraphWriter> writers = switch (options.get("writer")) {
            case "singular" -> () -> new JsonGraphWriters.Singular(output, buffer);
            case "fixed" -> () -> new AbstractGraphWriter.Concurrent.WithFixedTimeout(queue, timeout);
            case "cumulative" -> () -> new AbstractGraphWriter.Concurrent.WithCumulativeTimeout(queue, timeout);
            case "buffering" -> () -> new AbstractGraphWriter.ConcurrentBuffering(queue, buffer);
            default -> throw new IllegalArgumentException("Tracer - unknown writer: " + options.get("writer"));
        };
        Logger logger = new Logger();
        // The queue writers share one handler thread that drains the queue to the files.
        Thread handler = options.get("writer").equals("singular") ? null : switch (options.get("handler")) {
            case "buffering" -> new JsonGraphWriters.BufferingHandlerThread(logger, output, queue, buffer);
            case "direct" -> new JsonGraphWriters.NonBufferingHandlerThread(logger, output, queue);
            default -> throw new IllegalArgumentException("Tracer - unknown handler: " + options.get("handler"));
        };
        output.mkdirs();
        Tracer tracer = new Tracer(logger, writers);
        CallBridge.listener = tracer;
        if (handler != null) {
            // A daemon, so that a traced program still ends by itself.
            handler.setDaemon(true);
            handler.start();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> tracer.close(handler)));
        new AgentBuilder.Default()
                .type((TypeDescription type) -> UNTRACED.stream().noneMatch(type.getName()::startsWith))
                .transform((builder, type, loader, module, domain) -> builder
                        .visit(Advice.to(MethodAdvice.class).on(isMethod()))
                        .visit(Advice.to(MethodAdvice.class, ConstructorExitAdvice.class).on(isConstructor())))
                .installOn(inst);
    }

    @Override
    public void enter(String function) {
        Run run = current.get();
        synchronized (run) {
            try {
                if (run.stack.isEmpty()) {
                    run.test = function;
                    run.alwaysRun = false;
                    run.writer.onInitial();
                } else if (!run.alwaysRun && run.writer.edge(run.test, run.stack.peek(), function) == GraphWriterFeedback.ALWAYS_RUN) {
                    // Nothing more is recorded for this test.
                    run.alwaysRun = true;
                    run.writer.alwaysRun(run.test);
                }
            } catch (IOException e) {
                logger.error("Tracer - could not record %s: %s", function, e);
            }
            run.stack.push(function);
        }
    }

    @Override
    public void exit(String function) {
        // Frames whose exit was skipped, as in a constructor that threw, are popped with their caller.
        Deque<String> stack = current.get().stack;
        while (!stack.isEmpty() && !stack.pop().equals(function))
            ;
    }

    /**
     * Closes every thread's writer, then the handler thread that drains their queue.
     */
    private void close(Thread handler) {
        synchronized (runs) {
            for (Run run : runs)
                synchronized (run) {
                    try {
                        run.writer.close();
                    } catch (IOException e) {
                        logger.error("Tracer - could not close a writer: %s", e);
                    }
                }
        }
        if (handler != null)
            try {
                ((AutoCloseable) handler).close();
            } catch (Exception e) {
                logger.error("Tracer - could not close the handler thread: %s", e);
            }
    }

    static class MethodAdvice {

        @Advice.OnMethodEnter(suppress = Throwable.class)
        static void enter(@Advice.Origin("#t.#m#s") String function) {
            CallBridge.enter(function);
        }

        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        static void exit(@Advice.Origin("#t.#m#s") String function) {
            CallBridge.exit(function);
        }
    }

    /**
     * Byte Buddy cannot catch what a constructor throws, so its exit is only seen when it returns.
     */
    static class ConstructorExitAdvice {

        @Advice.OnMethodExit(suppress = Throwable.class)
        static void exit(@Advice.Origin("#t.#m#s") String function) {
            CallBridge.exit(function);
        }
    }
}
