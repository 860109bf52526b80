/*
 * Runs the example in child JVMs under the trampoline agent and compares the files it leaves in a
 * temporary directory with the expected coverage and call lines; every run must still print and
 * exit as it does untraced.
 */
package harness.callgraph.trampoline;

import example.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts JVMs with the built trampoline jar over the example program and reads what they leave.
 */
class TrampolineAgentIT {

    private static final String AGENT = "-javaagent:" + new File("target/trampoline.jar").getAbsolutePath();

    /**
     * The shared start of each coverage line: the test is main, whose String[] parameter the
     * advice names [Ljava.lang.String;.
     */
    private static final String TEST = "{\"test\":\"example.Main.main([Ljava.lang.String;)\",";

    /**
     * The five example functions that main reaches, constructor included; main itself is never a
     * source, only callees are.
     */
    private static final Set<String> COVERAGE = Set.of(TEST + "\"source\":\"example.Inventory.<init>()\"}",
            TEST + "\"source\":\"example.Inventory.add(java.lang.String,int)\"}",
            TEST + "\"source\":\"example.Report.summary(example.Inventory)\"}",
            TEST + "\"source\":\"example.Inventory.items()\"}",
            TEST + "\"source\":\"example.Inventory.count(java.lang.String)\"}");

    /**
     * One line per pair of classes where one calls the other: Main into Inventory and Report,
     * Report into Inventory.
     */
    private static final Set<String> CALLS = Set.of(call("example.Main", "example.Inventory"),
            call("example.Main", "example.Report"), call("example.Report", "example.Inventory"));

    @Test
    void tracesAProgramWithTheSingularWriter(@TempDir File dir) throws Exception {
        run(AGENT + "=output=" + dir);
        assertEquals(COVERAGE, lines(dir, "coverage-"));
        assertEquals(CALLS, lines(dir, "calls-"));
    }

    @Test
    void tracesThroughTheSharedQueueWithEachWriterAndHandler(@TempDir File dir) throws Exception {
        for (String writer : List.of("fixed", "cumulative", "buffering"))
            for (String handler : List.of("buffering", "direct")) {
                // Each of the six writer and handler pairs gets its own directory, so their files
                // don't mix.
                File out = new File(dir, writer + "-" + handler);
                // the empty first item is skipped, as in the options that the Maven agent hands on
                run(AGENT + "=,writer=" + writer + ",handler=" + handler + ",timeout=10000,output=" + out);
                // Coverage must be complete and hold no always-run line, which the ten-second
                // timeout leaves room for.
                assertEquals(COVERAGE, lines(out, "coverage-"), writer + " " + handler);
                assertEquals(CALLS, lines(out, "calls-"), writer + " " + handler);
            }
    }

    @Test
    void marksTheTestAlwaysRunWhenTheQueueCannotKeepUp(@TempDir File dir) throws Exception {
        // A queue of one and a 1 ms timeout leave the records no room, so the run must mark main
        // always-run.
        run(AGENT + "=writer=cumulative,handler=direct,queue=1,timeout=1,output=" + dir);
        assertTrue(lines(dir, "coverage-").contains(TEST + "\"alwaysRun\":true}"));
    }

    @Test
    void twoAgentOptionsInstallOneTracer(@TempDir File dir) throws Exception {
        run(AGENT + "=output=" + dir, AGENT + "=output=" + dir);
        // Only one coverage file and one calls file appear, so the second agent option adds no
        // output of its own.
        assertEquals(2, dir.list().length);
        assertEquals(COVERAGE, lines(dir, "coverage-"));
        assertEquals(CALLS, lines(dir, "calls-"));
    }

    @Test
    void aBadOptionIsPrintedAndTheProgramRunsUntraced(@TempDir File dir) throws Exception {
        // The writer name is rejected with its message on System.err, yet run still sees normal
        // output and exit code 0, and no file is written.
        assertTrue(run(AGENT + "=writer=nosuch,output=" + dir).contains("unknown writer: nosuch"));
        assertEquals(0, dir.list().length);
    }

    @Test
    void theMavenAgentHandsTheTracerAndItsOptionsToSurefireWithoutTracingMaven(@TempDir File dir) throws Exception {
        // The options after @@maven-agent reach argLine behind an empty first item, after the
        // -Xmx256m already set; with no further options the agent is appended bare.
        String settings = run(AGENT + "=@@maven-agent,output=" + dir, "-DargLine=-Xmx256m", "-XshowSettings:properties");
        assertTrue(settings.contains("argLine = -Xmx256m " + AGENT + "=,output=" + dir + System.lineSeparator()), settings);
        assertTrue(run(AGENT + "=@@maven-agent", "-XshowSettings:properties").contains("argLine = " + AGENT + System.lineSeparator()));
        assertEquals(0, dir.list().length);
    }

    /**
     * Runs the example with the given JVM options, checks that it prints what it prints untraced, and returns what
     * it printed to System.err.
     */
    static String run(String... options) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(List.of(options));
        // The class path is where this test's own example classes were loaded from.
        command.addAll(List.of("-cp", Main.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "example.Main"));
        File err = File.createTempFile("stderr", ".txt");
        err.deleteOnExit();
        // System.err goes to a file, so that only stdout is piped and read.
        Process process = new ProcessBuilder(command).redirectError(err).start();
        assertEquals("apples=4, pears=2" + System.lineSeparator(), new String(process.getInputStream().readAllBytes()));
        assertEquals(0, process.waitFor());
        return Files.readString(err.toPath());
    }

    private static String call(String from, String to) {
        // A calls line holds the hash codes of the two class names, caller first.
        return from.hashCode() + "," + to.hashCode();
    }

    private static Set<String> lines(File dir, String prefix) throws IOException {
        Set<String> lines = new HashSet<>();
        // Lines from every file with the prefix merge into one set, so file count, order and
        // duplicates don't matter.
        for (File file : dir.listFiles((d, name) -> name.startsWith(prefix)))
            lines.addAll(Files.readAllLines(file.toPath()));
        return lines;
    }
}
