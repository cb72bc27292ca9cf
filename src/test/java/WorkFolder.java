import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * A temporary working folder holding a copy of samples/, in which ConfigTrunks runs as a user
 * starts it: a child java process, answers on standard input.
 */
class WorkFolder {
  final File dir;
  private final String osName;
  String output = "";

  WorkFolder(File dir, String osName) throws IOException {
    this.dir = dir;
    this.osName = osName;
    copyTree(Paths.get("samples"), dir.toPath().resolve("samples"));
  }

  /** Runs the program with the answer on standard input and returns its exit status. */
  int run(String answer, String... args) throws Exception {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-Dos.name=" + osName);
    cmd.add("-cp");
    cmd.add(new File("target/classes").getAbsolutePath());
    cmd.add("ConfigTrunks");
    for (String arg : args) cmd.add(arg);
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    OutputStream in = p.getOutputStream();
    in.write((answer + "\n").getBytes("ISO-8859-1"));
    in.close();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream is = p.getInputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
    output = out.toString("ISO-8859-1");
    return p.waitFor();
  }

  /** The first-run install answered 'y', then the gateway stand-ins beside the samples. */
  void install() throws Exception {
    if (run("y") != 0) throw new AssertionError(output);
    copyTree(Paths.get("stubs/gateway"), dir.toPath());
  }

  /** Appends settings to stsTrunkDef.cfg; a later key overrides the sample's. */
  void set(String... settings) throws IOException {
    StringBuilder sb = new StringBuilder(read("stsTrunkDef.cfg"));
    for (String s : settings) sb.append('\n').append(s);
    write("stsTrunkDef.cfg", sb.append('\n').toString());
  }

  String read(String name) throws IOException {
    return new String(Files.readAllBytes(file(name).toPath()), "ISO-8859-1");
  }

  void write(String name, String text) throws IOException {
    file(name).getParentFile().mkdirs();
    Files.write(file(name).toPath(), text.getBytes("ISO-8859-1"));
  }

  File file(String name) {
    return new File(dir, name);
  }

  /** Every file under the folder with its content. */
  Map<String, String> snapshot() throws IOException {
    Map<String, String> files = new TreeMap<String, String>();
    try (Stream<Path> paths = Files.walk(dir.toPath())) {
      for (Path p : paths.toArray(Path[]::new)) {
        if (Files.isRegularFile(p)) files.put(p.toString(), new String(Files.readAllBytes(p), "ISO-8859-1"));
      }
    }
    return files;
  }

  private static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path p : paths.toArray(Path[]::new)) {
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(target);
        else Files.copy(p, target);
      }
    }
  }
}
