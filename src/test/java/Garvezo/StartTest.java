package Garvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Starts a system the way a user does, in its own JVM: `Garvezo.Runtime <folder> <file.cvr>`. */
public class StartTest {

  @Test
  public void startingBlockSetsDerivesAndWritesTheResults() throws Exception {
    Path work = Files.createTempDirectory("garvezo");
    String folder = new File("src/test/resources/kb").getAbsolutePath() + "/";
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        new File("target/classes").getAbsolutePath(), "Garvezo.Runtime", folder, "derive_write.cvr")
        .directory(work.toFile()).redirectErrorStream(true)
        .redirectOutput(work.resolve("console.txt").toFile()).start();
    assertTrue("EXIT ends the program", p.waitFor(60, TimeUnit.SECONDS));
    List<String> out = Files.readAllLines(work.resolve("out.txt"));
    assertEquals("Diagnosis Influenza", out.get(0));
    assertEquals("Score 79.0", out.get(1));
  }
}
