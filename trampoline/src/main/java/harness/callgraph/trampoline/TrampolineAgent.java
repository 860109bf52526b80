/*
 * Unpacks jars bundled as resources into temporary files and hands control to a premain loaded
 * from them. With an "@@maven-agent" argument it starts a Maven injection agent. Otherwise, once
 * per JVM, it adds a boot jar to the bootstrap search path and starts a tracer from a separate
 * agent jar.
 */
package harness.callgraph.trampoline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

public class TrampolineAgent {

    /**
     * Guards the tracer path only; the Maven path neither reads nor sets it, so repeated Maven
     * calls each run.
     */
    private static boolean applied;

    public static void premain(String arg, Instrumentation inst) {
        try {
            if (arg != null && arg.startsWith("@@maven-agent")) {
                // Loaded in a loader isolated from the application class path
                ClassLoader mavenLoader = new URLClassLoader(
                        new URL[]{toFile("maven-agent").toURI().toURL()},
                        ClassLoader.getSystemClassLoader().getParent());
                Class.forName("harness.callgraph.installer.maven.MavenHarnessInjectionAgent", false, mavenLoader)
                        .getMethod("premain", String.class, Instrumentation.class)
                        .invoke(null, arg.equals("@@maven-agent") ? null : arg.substring("@@maven-agent".length()), inst);
                return;
            }
            if (applied) {
                return;
            }
            applied = true;
            // Done before the tracer class is loaded, so classes in the boot jar can be resolved
            // through the bootstrap loader.
            inst.appendToBootstrapClassLoaderSearch(new JarFile(toFile("callgraph-boot")));
            ClassLoader agentLoader = new URLClassLoader(
                    new URL[]{toFile("callgraph-agent").toURI().toURL()},
                    ClassLoader.getSystemClassLoader().getParent());
            Class.forName("harness.callgraph.Tracer", false, agentLoader)
                    .getMethod("premain", String.class, Instrumentation.class)
                    .invoke(null, arg, inst);
        } catch (Throwable t) {
            // Catching everything keeps an agent failure from aborting JVM startup; the error is
            // only printed.
            t.printStackTrace();
        }
    }

    // Copies the bundled jar resource to a temporary file that is deleted when the JVM exits
    private static File toFile(String resource) throws IOException {
        try (InputStream inputStream = TrampolineAgent.class.getResourceAsStream("/" + resource + ".jar")) {
            File jar = File.createTempFile(resource, ".jar");
            jar.deleteOnExit();
            try (FileOutputStream outputStream = new FileOutputStream(jar)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            }
            return jar;
        }
    }
}
