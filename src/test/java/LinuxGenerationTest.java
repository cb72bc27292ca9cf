/*
 * These tests generate trunks from stsTrunkDef.cfg with os.name set to Linux, after the install
 * and the gateway files from stubs/gateway have been copied in. The main test checks each trunk's
 * cfg and log properties, the PBX sip and extension additions and the control script. It then
 * generates a second time to check that a protected value edited by hand is kept. The other two
 * tests check that a missing do_register and more than 99 users each stop with status 1 before any
 * trunk file is written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinuxGenerationTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private WorkFolder work;

  @Before
  public void install() throws Exception {
    work = new WorkFolder(tmp.getRoot(), "Linux");
    work.install();
  }

  @Test
  public void generatesTrunksPbxAdditionsAndScripts() throws Exception {
    String folder = tmp.getRoot().getAbsolutePath() + "/";
    // The spaces around "bob" are expected to be trimmed, giving three trunks, and the absolute
    // base config path is expected to become DIR in the control script.
    work.set("stsBaseConfigFile=" + folder + "siptosis.cfg", "skypeUserList=alice, bob , carol",
        "protectedParams=passwd");
    assertEquals(work.output, 0, work.run("y", "stsTrunkDef.cfg"));
    assertTrue(work.output, work.output.contains("Making 3 Skype trunks for linux"));

    // Each trunk transfers to the next listed user when busy, and the last one refuses.
    String[] busy = { "transferto:bob", "transferto:carol", "refuse" };
    for (int i = 0; i < 3; i++) {
      String cfg = work.read("stsTrunk_0" + (i + 1) + ".cfg");
      // For trunk index i the ports are host 5070+i, audio 8000+2i and skype audio 16000+2i; the
      // third trunk (i=2) gets 5072, 8004 and 16004.
      assertTrue(cfg.contains("\nhost_port=" + (5070 + i) + "\n"));
      assertTrue(cfg.contains("\naudio_port=" + (8000 + 2 * i) + "\n"));
      assertTrue(cfg.contains("\nskype_audioportbase=" + (16000 + 2 * i) + "\n"));
      assertTrue(cfg.contains("\nconcurrentcalllimit=1\n"));
      assertTrue(cfg.contains("\nSkypeInboundAllChannelsBusyAction=" + busy[i] + "\n"));
      assertTrue(cfg.contains("\nlogConfigFile=stsTrunk_0" + (i + 1) + "_log.properties\n"));
      // Generated cfg files use LF line ends only.
      assertFalse(cfg.contains("\r"));
    }
    String log = work.read("stsTrunk_02_log.properties");
    assertTrue(log.contains("log4j.appender.L1.file=logs/stsTrunk_02.log\n"));
    assertTrue(log.contains("log4j.appender.C1.file=logs/stsTrunk_02_call.log\n"));
    assertTrue(log.contains("log4j.appender.M1.file=logs/stsTrunk_02_message.log\n"));

    String sip = work.read("stsTrunkPbxSipMod.conf");
    assertTrue(sip.contains("[stsTrunk_03]\n") && sip.contains("port=5072\n") && sip.contains("host=localhost\n"));
    // No template placeholder names and no "; " comment text may be left in the sip addition.
    assertFalse(sip.contains("stsTrunkP") || sip.contains("stsTrunkIp") || sip.contains("; "));
    String ext = work.read("stsTrunkPbxExtMod.conf");
    // Splitting with limit -1 and subtracting one counts occurrences: exactly one [to-stsTrunks]
    // context and one Hangup.
    assertEquals(1, ext.split("\\[to-stsTrunks\\]", -1).length - 1);
    assertEquals(1, ext.split("Hangup", -1).length - 1);
    // The two leading digits of the number pick the trunk, and ${EXTEN:2} strips them before
    // dialing.
    assertTrue(ext.contains("[to-stsTrunks]\nexten => _01.,1,Dial(SIP/${EXTEN:2}@stsTrunk_01)\n"
        + "exten => _02.,1,Dial(SIP/${EXTEN:2}@stsTrunk_02)\nexten => _03.,1,Dial(SIP/${EXTEN:2}@stsTrunk_03)\n"
        + "exten => i,1,Hangup()"));

    String control = work.read("stsTrunk_Control");
    assertTrue(control.contains("DIR=\"" + folder + "\"\n"));
    assertTrue(control.contains("\"$DIR\"stsTrunk_[0-9][0-9].cfg") && control.contains("su stsTrunk_$NUM"));
    assertEquals(work.read("samples/linux/XauthXvfb"), work.read("XauthXvfb"));

    // a protected value edited in a trunk file survives the next generation
    work.write("stsTrunk_02.cfg", work.read("stsTrunk_02.cfg").replace("passwd=changeme", "passwd=edited$1\\"));
    // The edited value contains $1 and a backslash, which have special meaning in a regex
    // replacement string; the assertion below requires them to come back literally.
    assertEquals(work.output, 0, work.run("y", "stsTrunkDef.cfg"));
    assertFalse(work.output, work.output.contains("Failed"));
    assertTrue(work.read("stsTrunk_02.cfg").contains("\npasswd=edited$1\\\n"));
    // Unedited trunks keep the sample value.
    assertTrue(work.read("stsTrunk_01.cfg").contains("\npasswd=changeme"));
  }

  @Test
  public void baseConfigWithoutDoRegisterStops() throws Exception {
    // Removing only the do_register line from the base config must stop generation.
    work.write("siptosis.cfg", work.read("siptosis.cfg").replace("do_register=no\n", ""));
    assertEquals(1, work.run("y", "stsTrunkDef.cfg"));
    assertTrue(work.output, work.output.contains("Error: required parameter: do_register is missing."));
    assertFalse(work.file("stsTrunk_01.cfg").exists());
  }

  @Test
  public void moreThan99UsersStops() throws Exception {
    StringBuilder users = new StringBuilder("u0");
    // u0 to u99 makes 100 users, one over the limit.
    for (int i = 1; i < 100; i++) users.append(",u").append(i);
    work.set("skypeUserList=" + users);
    assertEquals(1, work.run("y", "stsTrunkDef.cfg"));
    assertTrue(work.output.contains("Max trunk count is 99"));
    assertFalse(work.file("stsTrunk_01.cfg").exists());
  }
}
