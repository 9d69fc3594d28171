package Garvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Starts a system the way a user does, in its own JVM: `Garvezo.Runtime <folder> <file.cvr>`. */
public class StartTest {

  /** Runs `Garvezo.Runtime args…` in its own JVM in the folder work, as a user does, to its end. */
  static void run(Path work, String... args) throws Exception {
    // The temp folder is set to work so that reports the runtime saves there can be found. The
    // classes come from target/classes, so they must be compiled first.
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-Djava.io.tmpdir=" + work, "-cp", new File("target/classes").getAbsolutePath(), "Garvezo.Runtime"));
    cmd.addAll(Arrays.asList(args));
    // The working directory is work, so relative output such as out.txt lands there. All console
    // output goes to console.txt.
    Process p = new ProcessBuilder(cmd).directory(work.toFile()).redirectErrorStream(true)
        .redirectOutput(work.resolve("console.txt").toFile()).start();
    try {
      assertTrue("the run ends", p.waitFor(60, TimeUnit.SECONDS));
    } finally {
      // Kills the process even when the 60 s wait fails, so a hung run does not outlive the test.
      p.destroyForcibly();
    }
  }

  @Test
  public void startingBlockSetsDerivesAndWritesTheResults() throws Exception {
    Path work = Files.createTempDirectory("garvezo");
    run(work, WindowTestBase.KBS, "derive_write.cvr");
    List<String> out = Files.readAllLines(work.resolve("out.txt"));
    assertEquals("Diagnosis Influenza", out.get(0));
    assertEquals("Score 79.0", out.get(1));
  }
}
