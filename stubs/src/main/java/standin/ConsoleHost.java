// Stand-in for the host: the console start (java -jar fenvaren-stubs.jar <plug-in jar or classes dir> <data folder>).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Loads and enables the plug-in, runs standard-input lines until "stop" or end of input, then disables it. */
public final class ConsoleHost {
    private ConsoleHost() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -jar fenvaren-stubs.jar <plug-in jar or classes dir> <data folder>");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(new File(args[0]), new File(args[1]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            server.line(line);
        }
        server.stop();
    }
}
