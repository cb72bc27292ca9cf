/*
 * This test runs the install and then generation with os.name set to "Windows 10". With two users
 * and service profile generation turned on, it checks the per-trunk start and stop batch files,
 * the start-all and stop-all files and the shared start and stop command files. It also checks
 * that the existing ini file keeps its Settings section and has its groups rewritten, one per
 * trunk. All expected text uses CRLF line ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WindowsGenerationTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void generatesBatchFilesAndAppicusProfile() throws Exception {
    WorkFolder work = new WorkFolder(tmp.getRoot(), "Windows 10");
    work.install();
    assertTrue(work.file("stsTrunkStartBase_win.bat").exists());
    // The old Group1 command lets the test confirm that existing groups are replaced while
    // [Settings] is kept.
    work.write("appicus/appicus.ini", "[Settings]\r\nStartup=1\r\n[Group1]\r\nCmd1=old.exe\r\n");
    // The doubled backslashes in the Java path come out single in the ini, and %1 in the start
    // command is expected to become the trunk name.
    work.set("skypeUserList=alice,bob", "genAppicusServiceProfile=true",
        "AppicusPath=" + work.file("appicus").getAbsolutePath() + "/", "AppicusJavaPath=C:\\\\Java\\\\bin\\\\",
        "AppicusSkypeStartCmd=Skype.exe /username:%1");
    assertEquals(work.output, 0, work.run("y", "stsTrunkDef.cfg"));
    assertTrue(work.output, work.output.contains("Making 2 Skype trunks for windows"));

    String[] users = { "alice", "bob" };
    for (int i = 1; i <= 2; i++) {
      String start = work.read("stsTrunk_0" + i + "_start.bat");
      assertTrue(start.contains("rem Starts trunk stsTrunk_0" + i + " for Skype user " + users[i - 1]
          + " as Windows user stsTrunk_0" + i + ".\r\n"));
      // Each start file first calls its stop file and then waits 12 before starting.
      assertTrue(start.contains("call stsTrunk_0" + i + "_stop.bat\r\nstsEndTask.exe sleep 12\r\n"));
      assertTrue(start.contains("/user:stsTrunk_0" + i + " \"stsTrunkStartCmd_win.bat stsTrunk_0" + i + " "
          + users[i - 1] + "\""));
      String stop = work.read("stsTrunk_0" + i + "_stop.bat");
      assertTrue(stop.contains("taskkill /T /F /FI \"USERNAME eq stsTrunk_0" + i + "\" /im \"java.exe\"\r\n"));
      assertTrue(stop.contains("call stsTrunkStopCmd_win.bat stsTrunk_0" + i + "\r\n"));
      // No path placeholder may be left unreplaced in either file.
      assertFalse(start.contains("sts" + "Path") || stop.contains("sts" + "Path"));
    }
    assertEquals("@echo off\r\nrem Starts all trunks.\r\ncall stsTrunk_01_start.bat\r\n"
        + "call stsTrunk_02_start.bat\r\necho All trunks started.\r\n", work.read("stsTrunkStartAll_win.bat"));
    assertEquals("@echo off\r\nrem Stops all trunks.\r\ncall stsTrunk_01_stop.bat\r\n"
        + "call stsTrunk_02_stop.bat\r\necho All trunks stopped.\r\n", work.read("stsTrunkStopAll_win.bat"));
    String startCmd = work.read("stsTrunkStartCmd_win.bat");
    assertTrue(startCmd.contains("\r\nC:\r\ncd \"C:\\Program Files\\Skype\\Phone\\\"\r\nstart /NORMAL /D\"C:\\"));
    assertTrue(startCmd.contains("\r\ncd /D .\r\nSipToSis_win.bat %1.cfg"));
    assertTrue(work.read("stsTrunkStopCmd_win.bat").contains("\r\ncd /D .\r\n"));

    String ini = work.read("appicus/appicus.ini");
    // The Settings section and the Group1 header stay at the top, unchanged.
    assertTrue(ini.startsWith("[Settings]\r\nStartup=1\r\n[Group1]\r\n"));
    assertFalse(ini.contains("old.exe"));
    assertTrue(ini.contains("\r\n[Group2]\r\n"));
    // Two trunks give exactly two groups.
    assertFalse(ini.contains("[Group3]"));
    // without /secondary each group ends Skype, starts it, then starts the trunk
    for (int i = 1; i <= 2; i++) {
      // Each group ends running tasks, waits 12, starts the client under the trunk's name, waits
      // 5, then runs the jar with that trunk's cfg.
      assertTrue(ini, ini.contains("[Group" + i + "]\r\nWrkDir1=\r\nCmd1=stsEndTask.exe skype ignorename\r\n"
          + "Monitor1=N\r\nDelay1=12\r\nWrkDir2=\r\nCmd2=Skype.exe /username:stsTrunk_0" + i + "\r\nDelay2=5\r\n"
          + "WrkDir3=\r\nCmd3=C:\\Java\\bin\\java.exe -jar SipToSis.jar stsTrunk_0" + i + ".cfg\r\n\r\n"));
    }
  }
}
