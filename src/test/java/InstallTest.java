/*
 * These tests check the program's first run without arguments, which asks for agreement to the
 * license. Answering "y" copies the linux samples and the common samples into the working folder
 * unchanged and leaves out the Windows batch file. Any other answer exits with status 1 and copies
 * nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void yesCopiesLinuxAndCommonSamples() throws Exception {
    WorkFolder work = new WorkFolder(tmp.getRoot(), "Linux");
    // With no arguments the program runs its install step.
    assertEquals(work.output, 0, work.run("y"));
    assertTrue(work.output.contains("Install Completed."));
    for (String name : new String[] { "stsControlBase", "XauthXvfb" }) {
      assertEquals(work.read("samples/linux/" + name), work.read(name));
    }
    for (String name : new String[] { "stsTrunkDef.cfg", "stsTrunkPBXSipBase.conf", "stsTrunkPBXExtBase.conf" }) {
      assertEquals(work.read("samples/" + name), work.read(name));
    }
    // The Windows start batch file is absent because os.name is Linux.
    assertFalse(work.file("stsTrunkStartBase_win.bat").exists());
  }

  @Test
  public void otherAnswerExitsWithoutCopying() throws Exception {
    WorkFolder work = new WorkFolder(tmp.getRoot(), "Linux");
    assertEquals(1, work.run("n"));
    assertTrue(work.output.contains("requires agreement to the license - exiting."));
    assertFalse(work.file("stsTrunkDef.cfg").exists());
    assertFalse(work.file("stsControlBase").exists());
  }
}
