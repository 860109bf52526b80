package harness.callgraph.installer.maven;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * <p>
 * Runs in Maven's own JVM, untraced, and makes each test JVM that Surefire forks start with the trampoline agent:
 * Surefire reads the argLine property, and a system property set before the build starts reaches it.
 * </p>
 */
public class MavenHarnessInjectionAgent {

    /**
     * @param arg The options for the test JVMs' agent, or null for none.
     */
    public static void premain(String arg, Instrumentation inst) throws Exception {
        // The trampoline jar is where the system class loader found the agent that Maven was started with.
        File jar = new File(Class.forName("harness.callgraph.trampoline.TrampolineAgent", false, ClassLoader.getSystemClassLoader())
                .getProtectionDomain().getCodeSource().getLocation().toURI());
        String agent = "-javaagent:" + jar + (arg == null ? "" : "=" + arg);
        String argLine = System.getProperty("argLine");
        System.setProperty("argLine", argLine == null ? agent : argLine + " " + agent);
    }
}
