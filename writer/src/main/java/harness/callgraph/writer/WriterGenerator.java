package harness.callgraph.writer;

import java.io.IOException;
import java.io.Writer;

/**
 * Opens a new writer to an output file.
 */
@FunctionalInterface
public interface WriterGenerator {

    Writer open() throws IOException;
}
