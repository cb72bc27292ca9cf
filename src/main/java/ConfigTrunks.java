/*
 * Command-line entry point with three paths, chosen by the arguments and by whether
 * stsTrunkDef.cfg exists in the working directory. "patch [file]" runs ConfigPatcher over existing
 * clones; a missing stsTrunkDef.cfg triggers installation of the sample files; otherwise
 * TrunkBuilder loads the named config and generates the trunks. Each path reads a line from
 * standard input and goes on only if it equals "y", ignoring case. At end of input readLine gives
 * null, which also counts as a refusal.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

// main entry of the application
public class ConfigTrunks {
  /**
   * Template and output file names, passed unchanged to TrunkBuilder.generateTrunks.
   */
  static String siptosisConfigFile = "siptosis.cfg";
  static String sipBaseConfFile = "stsTrunkPbxSipBase.conf";
  static String extBaseConfFile = "stsTrunkPbxExtBase.conf";
  /**
   * Printed in the banner and passed on to generateTrunks.
   */
  private static String buildDate = "20110808";

  public static void main(String[] args) {

    FileUtil.printLine("stsTrunkBuilder " + buildDate + " - Copyright (C) 2011 Example Vendor - vendor.example");
    FileUtil.printLine("All rights reserved - see the stsTrunkBuilder license.txt file for details.");

    String osType = System.getProperty("os.name").toLowerCase();

    // Default config name; patch mode takes an optional second argument, and any other first
    // argument replaces this for generation.
    String configFileName = "stsTrunkDef.cfg";
    if (args.length > 0) {
      if (args[0].equalsIgnoreCase("patch")) {
        if (args.length > 1) configFileName = args[1];
        FileUtil.printLine("");
        FileUtil.printLine("Enter 'y' <enter> to confirm patch process ");
        String answer = null;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        try {
          answer = input.readLine();
        }
        catch (IOException ex) {
          System.out.println("IO error trying to read input!");
          System.exit(1);
        }
        FileUtil.printLine("");
        if (!"y".equalsIgnoreCase(answer)) {
          FileUtil.printLine("No changes made - exiting.");
          System.exit(1);
        }
        // The single-argument constructor leaves the port offset at 0; the process exits 0 after
        // patching even when files failed, since patchFiles only logs errors.
        new ConfigPatcher(configFileName).applyPatches();
        FileUtil.printLine("Done.");
        System.exit(0);
      } else {
        configFileName = args[0];
      }
    }

    // On first run, confirm the license and copy the sample files into the current directory
    File cfgFile = new File("stsTrunkDef.cfg");
    // Checks the fixed name stsTrunkDef.cfg in the working directory, even when another config
    // file was named.
    if (!cfgFile.exists()) {
      FileUtil.printLine("");
      FileUtil.printLine("Enter 'y' <enter> to confirm you have read and agree to the terms");
      FileUtil.printLine("and conditions contained in the license.txt file");
      String answer = null;
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
      try {
        answer = input.readLine();
      }
      catch (IOException ex) {
        System.out.println("IO error trying to read input!");
        System.exit(1);
      }
      FileUtil.printLine("");
      if (!"y".equalsIgnoreCase(answer)) {
        FileUtil.printLine("Use of this program requires agreement to the license - exiting.");
        System.exit(1);
      }

      String samplesDir = "samples/linux/";
      if (osType.contains("windows")) samplesDir = "samples/windows/";

      String cwdPath = "";
      try {
        File cwd = new File(".");
        cwdPath = cwd.getCanonicalPath();
      }
      catch (Exception e) {
        FileUtil.printLine("Error getting current path.");
        System.exit(1);
      }
      if (cwdPath.length() < 1) {
        FileUtil.printLine("Error getting current path.");
        System.exit(1);
      }
      // copyDirectory appends file names directly to the target, so the path must end with a
      // separator.
      if (!cwdPath.endsWith("/") && !cwdPath.endsWith("\\")) cwdPath = cwdPath + "/";

      int numFiles = FileUtil.copyDirectory(cwdPath + samplesDir, cwdPath);
      FileUtil.printLine(numFiles + " files copied.");
      // Top-level files of samples/ are copied after the OS-specific ones, so a file with the same
      // name overwrites it; subdirectories are not copied.
      numFiles = FileUtil.copyDirectory(cwdPath + "samples/", cwdPath);
      FileUtil.printLine(numFiles + " files copied.");

      FileUtil.printLine("");
      FileUtil.printLine("Install Completed.");
      FileUtil.printLine("");
      FileUtil.printLine("Edit stsTrunkDef.cfg for your requirements then run this program again.");
      // Installation always ends here; generating trunks needs another run.
      System.exit(0);
    }

    // Fills the static TrunkBuilder fields read below, such as skypeUsers, protectedParams and
    // cloneSource.
    if (!TrunkBuilder.loadConfig(configFileName)) {
      System.exit(1);
    }

    if (TrunkBuilder.skypeUsers.length > 99) {
      FileUtil.printError("Max trunk count is 99");
      System.exit(1);
    }

    FileUtil.printLine("");
    FileUtil.printLine("NOTICE: Previously generated files will be overwritten.");

    FileUtil.printLine("protectedParams: " + TrunkBuilder.protectedParams);

    if (TrunkBuilder.cloneSource.length() > 0) {
      FileUtil.printLine("cloneSource: " + TrunkBuilder.cloneSource + "  overwrite: " + TrunkBuilder.cloneOverwrite);
    }

    FileUtil.printLine("Enter 'y' <enter> to confirm");
    String answer = null;
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    try {
      answer = input.readLine();
    }
    catch (IOException ex) {
      System.out.println("IO error trying to read input!");
      System.exit(1);
    }
    FileUtil.printLine("");
    if (!"y".equalsIgnoreCase(answer)) {
      FileUtil.printLine("exiting.");
      System.exit(1);
    }

    FileUtil.printLine("Making " + TrunkBuilder.skypeUsers.length + " Skype trunks for " + TrunkBuilder.osType);

    try {
      TrunkBuilder.generateTrunks(
      siptosisConfigFile,
      sipBaseConfFile,
      extBaseConfFile,
      buildDate,
      configFileName);
    }
    catch (Exception e) {
      // A failure prints the stack trace and a message, and main then returns normally.
      e.printStackTrace();
      FileUtil.printError("maketrunks Failed. " + e.getLocalizedMessage());
    }
  }
}
