package harness.callgraph.logger;

/**
 * Prints the harness's messages to System.err.
 */
public class Logger {

    /**
     * Prints {@code String.format(format, args)}, and the stack trace of each Throwable among the arguments.
     */
    public void error(String format, Object... args) {
        System.err.println(String.format(format, args));
        for (Object arg : args)
            if (arg instanceof Throwable)
                ((Throwable) arg).printStackTrace();
    }

    public void info(String message) {
        System.err.println(message);
    }
}
