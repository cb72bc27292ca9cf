/*
 * These tests cover the program's clone and patch modes. Before each test a profile tree is
 * written, made of a parent folder holding shared.xml with account and connection ports and a leaf
 * user folder holding config.xml, and the clone source and starting ports are appended to
 * stsTrunkDef.cfg. cloneForTwoTrunks lists one user twice, so the clone produces two trunk
 * folders. The patch tests then run "patch" over those folders and answer y or n, checking either
 * file contents or snapshots of the whole folder. Every profile file uses CRLF line ends, so
 * expected strings spell out \r\n.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloneAndPatchTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Recreated for each test by installWithProfile, so no test sees another's files.
   */
  private WorkFolder work;

  /** Installs, and makes a Skype profile: parent folder with shared.xml, leaf alice/ with config.xml. */
  @Before
  public void installWithProfile() throws Exception {
    work = new WorkFolder(tmp.getRoot(), "Linux");
    work.install();
    // Port 1111 and ListeningPort 2222 differ from the configured starting ports, so the
    // assertions can tell a patched value from an unpatched one.
    work.write("profiles/shared.xml", "<config>\r\n  <Account>\r\n    <Default>someone</Default>\r\n  </Account>\r\n"
        + "  <Connection>\r\n    <NatTracker>\r\n    </NatTracker>\r\n    <Port>1111</Port>\r\n"
        + "    <ListeningPort>2222</ListeningPort>\r\n  </Connection>\r\n</config>\r\n");
    // SyncSet holds one item that the clone is expected to empty, and Name holds non-ASCII bytes
    // that patching must keep byte for byte.
    work.write("profiles/alice/config.xml", "<config>\r\n  <SyncSet>\r\n    <Item>old</Item>\r\n  </SyncSet>\r\n"
        + "  <Name>Jos\u00c3\u00a9</Name>\r\n  <Language>en</Language>\r\n  <Theme>dark</Theme>\r\n</config>\r\n");
    // With starting ports 5000 and 6000, trunk n gets Port 4999+n and ListeningPort 5999+n, as the
    // clone test asserts.
    work.set("cloneSource=" + work.file("profiles/alice").getAbsolutePath(), "patchStartingSkypePort=5000",
        "patchStartingSkypeListeningPort=6000");
  }

  private void cloneForTwoTrunks() throws Exception {
    // Cloning only runs when every listed user equals the source folder's user, as
    // cloneSkippedForDifferentUsers shows, so alice is listed twice to get two trunks.
    work.set("skypeUserList=alice,alice");
    assertEquals(work.output, 0, work.run("y", "stsTrunkDef.cfg"));
  }

  @Test
  public void cloneGivesEachTrunkAPatchedProfile() throws Exception {
    cloneForTwoTrunks();
    for (int i = 0; i < 2; i++) {
      String trunk = "skype_stsTrunk_0" + (i + 1) + "/";
      String shared = work.read(trunk + "shared.xml");
      assertTrue(shared.contains("<Default>alice</Default>"));
      // With i=0 the first trunk expects Port 5000 and with i=1 the second expects 5001, each
      // directly after </NatTracker> with a six-space indent.
      assertTrue(shared, shared.contains("</NatTracker>\r\n      <Port>" + (5000 + i) + "</Port>"));
      assertFalse(shared.contains("1111"));
      assertTrue(shared.contains("<ListeningPort>" + (6000 + i) + "</ListeningPort>"));
      String config = work.read(trunk + "alice/config.xml");
      assertTrue(config.contains("<SyncSet>\r\n    </SyncSet>") && config.contains("<Language>en</Language>"));
      // A backup counts as any file named after the original plus ".bak_" and some suffix.
      assertTrue(hasBackup(work.file(trunk), "shared.xml") && hasBackup(work.file(trunk + "alice"), "config.xml"));
    }
  }

  @Test
  public void cloneSkippedForDifferentUsers() throws Exception {
    work.set("skypeUserList=alice,bob");
    assertEquals(work.output, 0, work.run("y", "stsTrunkDef.cfg"));
    // The exit status stays 0 even though the clone is skipped.
    assertTrue(work.output.contains("Clone skipped - users must all be the same as source."));
    assertFalse(work.file("skype_stsTrunk_01").exists());
  }

  @Test
  public void confirmedPatchAppliesPatchesAndSteppedPorts() throws Exception {
    cloneForTwoTrunks();
    // "~:~" separates several regexes and their replacements, which pair by position; the
    // replacement "null" for Theme removes it, so no "Theme" text remains.
    work.set("patchConfigRegex=<Language>en</Language>~:~<Theme>dark</Theme>",
        "patchConfigReplace=<Language>de</Language>~:~null", "patchSkypePortIncrement=10");
    assertEquals(work.output, 0, work.run("y", "patch"));
    // Four files means shared.xml and config.xml in each of the two trunk folders.
    assertTrue(work.output, work.output.contains("4 files to patch"));
    Set<String> ports = new HashSet<String>();
    for (int i = 1; i <= 2; i++) {
      String config = work.read("skype_stsTrunk_0" + i + "/alice/config.xml");
      assertTrue(config.contains("<Language>de</Language>") && !config.contains("Theme"));
      assertTrue(config.contains("<Name>Jos\u00c3\u00a9</Name>"));
      String shared = work.read("skype_stsTrunk_0" + i + "/shared.xml");
      // [\s\S]* crosses line ends, because Port and ListeningPort sit on different lines.
      Matcher port = Pattern.compile("<Port>(\\d+)</Port>[\\s\\S]*<ListeningPort>(\\d+)<").matcher(shared);
      assertTrue(shared, port.find());
      // The gap stays 1000 (6000 - 5000), so both ports of a trunk move by the same step.
      assertEquals(1000, Integer.parseInt(port.group(2)) - Integer.parseInt(port.group(1)));
      ports.add(port.group(1));
    }
    // With increment 10 the ports become 5000 and 5010; a set is used so the result does not
    // depend on which trunk is patched first.
    assertEquals(new HashSet<String>(java.util.Arrays.asList("5000", "5010")), ports);
  }

  @Test
  public void declinedPatchChangesNothing() throws Exception {
    cloneForTwoTrunks();
    work.set("patchSkypePortIncrement=10");
    Map<String, String> before = work.snapshot();
    assertEquals(1, work.run("n", "patch"));
    assertTrue(work.output.contains("No changes made - exiting."));
    // The snapshot covers every file, backups included, so declining must not write even a backup.
    assertEquals(before, work.snapshot());
  }

  @Test
  public void unbalancedSharedPatchesPatchNothing() throws Exception {
    cloneForTwoTrunks();
    // Two shared regexes against one replacement.
    work.set("patchSharedRegex=a~:~b", "patchSharedReplace=c");
    Map<String, String> before = work.snapshot();
    work.run("y", "patch");
    assertTrue(work.output, work.output.contains("configuration error: sharedRegex/sharedReplacements not balanced"));
    assertEquals(before, work.snapshot());
  }

  private static boolean hasBackup(File folder, String name) {
    for (String f : folder.list()) if (f.startsWith(name + ".bak_")) return true;
    return false;
  }
}
