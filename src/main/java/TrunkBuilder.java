import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Builds the individual trunk config files, their channel log properties, the
 * PBX SIP and extension file additions, start and stop scripts for the
 * individual trunks and for all trunks, and optionally an Appicus service
 * profile and cloned Skype profiles.
 */

public final class TrunkBuilder {

   /**
    * These are set by loadConfig, and generateTrunks reads them without checks. loadConfig must
    * therefore succeed first.
    */
   static String[] skypeUsers;
   static OsFamily osType; // windows or linux
   private static String passwordSeed = "";
   private static String trunkNameBase = "stsTrunk_";
   private static String osUserBase = "stsTrunk_";
   private static boolean use302Redirects = false; // should we try to use
   // 302 redirects when
   // idle trunks are available?
   private static boolean shiftPortsAboveBase = false; // shift all ports
   // above the base in
   // a range as big as the concurrentcalllimit
   private static boolean useSkypeIdBinding = false;
   private static boolean useRunAs = true; // default is true
   private static String skypeStartCmd = "";
   private static String skypeExePath = "";
   private static String skypeExeDrive = "";
   private static int skipExtraPorts = 0;
   private static boolean chainInComingSkypeCalls = true;

   private static boolean genAppicusServiceProfile = false;
   private static String appicusJavaPath = null;
   private static String appicusSkypeStartCmd = null;
   private static String appicusPath = null;
   static String protectedParams = null;
   private static String protectedParamList[] = null;
   static String cloneSource = null;
   static boolean cloneOverwrite = false;
   private static String stsProxyPath = "";
   private static int cloneCount = 0; // used to generate unique instances
                                      // of ConfigPatcher when cloning profiles
   private static String sipModFileName = "stsTrunkPbxSipMod.conf";
   private static String extModFileName = "stsTrunkPbxExtMod.conf";
   private static String startAllName = "stsTrunkStartAll";
   private static String stopAllName = "stsTrunkStopAll";
   private static String startCmdWinName = "stsTrunkStartCmd_win.bat";
   private static String stopCmdWinName = "stsTrunkStopCmd_win.bat";
   private static String outputDir = ""; // where we are putting result
                                         // files
   private static String patchConfigFile = ""; // settings file passed to
                                               // ConfigPatcher when patching
                                               // cloned profiles
   private static boolean allUsersSame = true; // set to false if trunks have
   // different users

   public static void generateTrunks(String trunkFilePath, String sipTemplatePath, String extTemplatePath, String version,
         String patchConfigPath) throws IOException {

      patchConfigFile = patchConfigPath;

      // check whether all trunks use the same skype user
      String skypeUserId = skypeUsers[0].trim();
      // Index 0 compares with itself, so a single user always leaves allUsersSame true.
      for (int i = 0; i < skypeUsers.length; i++) {
         skypeUsers[i] = skypeUsers[i].trim();
         if (!(skypeUsers[i]).equals(skypeUserId)) {
            allUsersSame = false;
         }

      }

      // output directory is the trunk file's directory, with a trailing /
      outputDir = trunkFilePath.replaceAll("/?[^/]*$", "");
      // File names are appended to outputDir directly, so it needs the trailing '/'.
      if (outputDir.length() > 0) {
         outputDir = outputDir + "/";
      }
      String dirPath = outputDir;
      if (osType == OsFamily.windows) {
         dirPath = dirPath.replace("/", "\\");
      }
      String currentDateTime = new Date().toString();
      String trunkTemplate = "";
      try {
         trunkTemplate = FileUtil.readFile(trunkFilePath);
      } catch (FileNotFoundException e) {
         FileUtil.printLine("File: " + trunkFilePath + " not found.");
         return;

      }
      // strip comments and blank lines
      trunkTemplate = stripFrom(trunkTemplate, '#');
      // stripFrom leaves empty lines behind, and this removes them.
      trunkTemplate = collapseNewlines(trunkTemplate);
      String concurrentcalllimitStr = findParam("concurrentcalllimit", trunkTemplate);
      if (concurrentcalllimitStr == null || concurrentcalllimitStr.length() < 1) {
         FileUtil.printLine("Error: Paramter concurrentcalllimit is missing or invalid.");
         System.exit(1);
      }
      // A non-numeric value throws NumberFormatException, which is not caught in this method.
      int concurrentcalllimit = Integer.parseInt(concurrentcalllimitStr);
      // Each generated trunk carries one call. The template's limit is used only to size the port
      // shift below.
      trunkTemplate = trunkTemplate.replaceAll("(?i)concurrentcalllimit=\\d+", "concurrentcalllimit=1");
      // trunks can't multiplex conversations on same connection
      trunkTemplate = trunkTemplate.replaceAll("(?i)skypeclientsupportsmulticalls=yes", "skypeclientsupportsmulticalls=no");
      // generate CRC and put it in the comment at the top
      CRC32 crc = new CRC32();
      // The CRC covers the run's date string, a fixed byte array and the version. It differs
      // between runs but is identical in every header written by one run.
      byte data[] = currentDateTime.getBytes();
      crc.update(data, 0, data.length);
      // mix a fixed salt into the CRC
      byte md5salt[] = { 0, 0, 0, 0 };
      crc.update(md5salt, 0, md5salt.length);
      byte fileDate[] = version.getBytes();
      crc.update(fileDate, 0, fileDate.length);
      String crcStr = Long.toString(crc.getValue());

      // fetch other parameters that we use for trunk generation
      String sipHost = "";
      String contactUrl = findParam("contact_url", trunkTemplate);
      // contact_url is required if we are using 302 redirects
      if (contactUrl == null && use302Redirects) {
         FileUtil.printLine("Error: contact_url is required when using setting use302RedirectsToFreeChannel=true.");
         System.exit(1);
      }
      if (contactUrl != null) {
         if (contactUrl.indexOf(":") < 0) {
            FileUtil.printLine("Error: parameter: contact_url has incorrect format.");
            System.exit(1);
         }
         // "sip:name@pbxhost:5070" gives "pbxhost".
         sipHost = contactUrl.replaceAll(".*@([^:]+):.*", "$1");
      }
      String fromHost = "";
      String fromUrl = findParam("from_url", trunkTemplate);
      if (fromUrl != null) {
         // "\"name\" <sip:name@pbxhost>" gives "pbxhost".
         fromHost = fromUrl.replaceAll(".*@([^>]+)>.*", "$1");
      }
      String doRegister = findParam("do_register", trunkTemplate);
      if (doRegister == null) {
         FileUtil.printLine("Error: required parameter: do_register is missing.");
         System.exit(1);
      }

      if (doRegister.equalsIgnoreCase("yes")) {
         if (fromHost.length() < 1) {
            FileUtil.printLine("Error: from_url is required to enable do_register.");
            System.exit(1);
         }
      }

      // turn off is_registrar if it is on and if do_register is on

      String isRegistrar = findParam("is_registrar", trunkTemplate);
      if (isRegistrar != null) {
         if (isRegistrar.equalsIgnoreCase("yes")) {
            // With do_register=yes, an is_registrar=yes becomes no.
            if (doRegister.equalsIgnoreCase("yes")) {
               trunkTemplate = trunkTemplate.replaceAll("(?i)is_registrar=yes", "is_registrar=no");
            }
         }
      } else {
         // When is_registrar is absent, it is always written as no. The CR is removed again by
         // writeFile on other systems.
         trunkTemplate += "\r\nis_registrar=no";
      }

      // remove any skypeUserId lines, they are added per trunk below
      trunkTemplate = trunkTemplate.replaceAll("(?i)#?skypeUserId=([^\\n\\r]+)\\r?\\n?", "");

      int skypeAudioPortBase = 0;
      String param = findParam("skype_audioportbase", trunkTemplate);
      if (param == null || param.length() < 1) {
         FileUtil.printLine("Error: required parameter: skype_audioportbase is missing or invalid.");
         System.exit(1);
      }
      skypeAudioPortBase = Integer.parseInt(param);
      param = findParam("audio_port", trunkTemplate);
      if (param == null || param.length() < 1) {
         FileUtil.printLine("Error: required parameter: audio_port is missing or invalid.");
         System.exit(1);
      }
      int audioPortBase = Integer.parseInt(param);
      param = findParam("host_port", trunkTemplate);
      if (param == null || param.length() < 1) {
         FileUtil.printLine("Error: required parameter: host_port is missing or invalid.");
         System.exit(1);
      }
      int hostPortBase = Integer.parseInt(param);
      // Each trunk uses two audio ports and one host port. With a limit of 4, a
      // skype_audioportbase of 16000 moves to 16008 and a host_port of 5070 moves to 5074.
      if (shiftPortsAboveBase) {
         // move the port bases above the range used by the base configuration
         skypeAudioPortBase += concurrentcalllimit * 2;
         // note for host port we still only allocate single port
         audioPortBase += concurrentcalllimit * 2;
         hostPortBase += concurrentcalllimit;
      }
      // if extra ports are being skipped, shift port bases to skip over the
      // extra ports
      skypeAudioPortBase += (skipExtraPorts * 2);
      audioPortBase += (skipExtraPorts * 2);
      hostPortBase += skipExtraPorts;

      String logFileName = findParam("logConfigFile", trunkTemplate);
      if (logFileName == null) {
         FileUtil.printLine("Error: required parameter: logConfigFile is missing.");
         System.exit(1);
      }
      String logFileContents;
      // This file is read relative to the trunk file's directory. Unlike the trunk file above, a
      // missing file here throws FileNotFoundException out of this method.
      logFileContents = FileUtil.readFile(outputDir + logFileName);

      String trunkStartAllBaseContents = null;
      String trunkStopAllBaseContents = null;
      String trunkStartBaseContents = null;
      String trunkStopBaseContents = null;
      String siptosisWinContents = null;

      String stsControlBase = null;

      // Fetch the different start and stop script contents
      if (osType == OsFamily.windows) {
         // These base scripts are read from the current working directory, not the output
         // directory.
         trunkStartBaseContents = FileUtil.readFile("stsTrunkStartBase_win.bat");
         trunkStopBaseContents = FileUtil.readFile("stsTrunkStopBase_win.bat");
         trunkStartAllBaseContents = FileUtil.readFile("stsTrunkStartAllBase_win.bat");
         trunkStopAllBaseContents = FileUtil.readFile("stsTrunkStopAllBase_win.bat");
         siptosisWinContents = FileUtil.readFile(dirPath + "SipToSis_win.bat");

         // keep only the java command line, with the java path filled in
         Pattern pattern = Pattern.compile("%JAVAEXEPATH%java\\.exe.*",Pattern.CASE_INSENSITIVE);
         Matcher matcher = pattern.matcher(siptosisWinContents);
         // Only the java command line is kept, from %JAVAEXEPATH%java.exe to the end of that line.
         // If the pattern is absent, the whole batch file text is used as the command.
         if (matcher.find()) {
            String javaExe = matcher.group();
            siptosisWinContents = javaExe.replaceAll("%JAVAEXEPATH%",
                  escapeBackslashes(appicusJavaPath)); // quote slashes to allow regex replaces
         }

         // without runas, the scripts start and end the tasks directly
         if (useRunAs != true) {
            if (trunkStartBaseContents.indexOf("stsPathstsTrunkStartCmd stsTrunkName") >= 0) {
               // The line is cut down to the bare command from its first '%' onward. The later
               // replacements fill in the path, the start command name and the trunk name.
               trunkStartBaseContents = trunkStartBaseContents.replaceAll("%.*(stsPathstsTrunkStartCmd stsTrunkName).*",
                     "$1");
            }

            if (skypeStartCmd.length() > 0) {
               // use stsEndTask to end the skype task of this trunk
               String newName = "skype";
               // When the start command has /secondary, the task name becomes "skypev4" and the
               // start script's stsEndTask wait drops from 12 to 2.
               if (skypeStartCmd.toLowerCase().indexOf("/secondary") >= 0) {
                  newName += "v4";
                  trunkStartBaseContents = trunkStartBaseContents.replaceAll("stsEndTask.exe sleep 12", "stsEndTask.exe sleep 2");
               }

               // replace the skype taskkill with stsEndTask
               trunkStopBaseContents = trunkStopBaseContents.replaceAll(
                     "(taskkill /T /F /FI \"USERNAME eq osUserBasestsTrunkNum\" /im \"Skype.exe\")", "stsEndTask " + newName + " skypeUser");
            } else {
               if (trunkStopBaseContents.indexOf("taskkill /T /F /FI \"USERNAME eq osUserBasestsTrunkNum\" /im \"Skype.exe\"") >= 0) {
                  // no skype start command, so comment out the Skype
                  // taskkill line
                  trunkStopBaseContents = trunkStopBaseContents.replaceAll(
                        "(taskkill /T /F /FI \"USERNAME eq osUserBasestsTrunkNum\" /im \"Skype.exe\")", "@rem $1");
               }
            } // END ELSE - if skypeStartCmd.length() > 0
            // use endtask in place of the taskkill for java
            trunkStopBaseContents = trunkStopBaseContents.replaceAll(
                  "(taskkill /T /F /FI \"USERNAME eq osUserBasestsTrunkNum\" /im \"java.exe\")",
                  "stsEndTask sts stsTrunkName.cfg");

         } // END if useRunAs is false
      } else {
         stsControlBase = FileUtil.readFile("stsControlBase");
         trunkStartAllBaseContents = "";
         trunkStopAllBaseContents = "";
      } // END else non-windows OS

      // pbxSipTrunkEntries holds the trunk entries that get adjoined and placed
      // into the sip.conf
      StringBuffer pbxSipTrunkEntries = new StringBuffer();
      String pbxSipTemplate = FileUtil.readFile(sipTemplatePath);
      pbxSipTemplate = stripFrom(pbxSipTemplate, ';');
      pbxSipTemplate = collapseNewlines(pbxSipTemplate);
      // pbxExtTrunkEntries holds the extension entries for each trunk,
      // the user adds them to the extensions file manually
      StringBuffer pbxExtTrunkEntries = new StringBuffer();
      String pbxExtTemplate = FileUtil.readFile(extTemplatePath);
      pbxExtTemplate = stripFrom(pbxExtTemplate, ';');
      pbxExtTemplate = collapseNewlines(pbxExtTemplate);
      String pbxExtPrefix = "";
      if (pbxExtTemplate.indexOf("<pre>") >= 0) {
         pbxExtPrefix = pbxExtTemplate.replaceAll("(?s).*<pre>(.*?)</pre>.*", "$1");
      }
      String pbxExtSuffix = "";
      if (pbxExtTemplate.indexOf("<post>") >= 0) {
         pbxExtSuffix = pbxExtTemplate.replaceAll("(?s).*<post>(.*?)</post>.*", "$1");
      }
      // remove <pre> and <post> content, it is placed before and after
      // all entries
      pbxExtTemplate = pbxExtTemplate.replaceAll("(?s)<post>.*</post>", "");
      pbxExtTemplate = pbxExtTemplate.replaceAll("(?s)<pre>.*</pre>", "");

      // trunkStartAllEntries holds the per trunk blocks that combine to
      // make a start
      // all script
      StringBuffer trunkStartAllEntries = new StringBuffer();
      String trunkStartAllPrefix = "";
      String trunkStartAllSuffix = "";
      String allTrunkStart = trunkStartAllBaseContents;
      if (allTrunkStart.indexOf("<pre>") >= 0) {
         trunkStartAllPrefix = allTrunkStart.replaceAll("(?s).*<pre>(.*?)</pre>.*", "$1");
      }
      if (allTrunkStart.indexOf("<post>") >= 0) {
         trunkStartAllSuffix = allTrunkStart.replaceAll("(?s).*<post>(.*?)</post>.*", "$1");
      }
      // remove <pre> and <post> content, it is placed before and after
      // all entries
      allTrunkStart = allTrunkStart.replaceAll("(?s)<post>.*</post>", "");
      trunkStartAllBaseContents = allTrunkStart.replaceAll("(?s)<pre>.*</pre>", "");

      // trunkStopAllEntries holds the per trunk blocks that combine to
      // make a stop
      // all script
      StringBuffer trunkStopAllEntries = new StringBuffer();
      String trunkStopAllPrefix = "";
      String trunkStopAllSuffix = "";
      String allTrunkStop = trunkStopAllBaseContents;
      if (allTrunkStop != null && allTrunkStop.indexOf("<pre>") >= 0) {
         trunkStopAllPrefix = allTrunkStop.replaceAll("(?s).*<pre>(.*?)</pre>.*", "$1");
      }
      if (allTrunkStop != null && allTrunkStop.indexOf("<post>") >= 0) {
         trunkStopAllSuffix = allTrunkStop.replaceAll("(?s).*<post>(.*?)</post>.*", "$1");
      }
      // remove <pre> and <post> content, it is placed before and after
      // all entries
      if (allTrunkStop != null) {
         allTrunkStop = allTrunkStop.replaceAll("(?s)<post>.*</post>", "");
         trunkStopAllBaseContents = allTrunkStop.replaceAll("(?s)<pre>.*</pre>", "");
      }

      // Precalculate hex md5 Seed - used to generate a password
      // for each trunk if a passwordSeed is being used
      String trunkPassword = md5Hex(passwordSeed + "PASSWORD_SALT_PLACEHOLDER");

      // holds the Appicus service profile groups
      String appicusProfileGroups = "";
      // counts the Appicus groups
      int appicusGroupNum = 0;
      // Pre-initialize the profile with the stsProxy group
      if (genAppicusServiceProfile) {
         if (stsProxyPath.length() > 0) {
            // automatically put path on end if its missing...
            if (!stsProxyPath.endsWith("\\")) {
               // The batch file name is appended directly to this path, so it needs the trailing
               // backslash.
               stsProxyPath = stsProxyPath + "\\";
            }

            // pull the java command line from the stsProxy bat file
            String stsProxyBat = FileUtil.readFile(stsProxyPath + "stsProxy_win.bat");
            // The first line containing java.exe is taken, starting at java.exe itself.
            String stsProxyCmd = stsProxyBat.replaceAll("(?s).*(java.exe[^\r\n]*).*", "$1");
            // A trailing " %1" argument placeholder is dropped from the command.
            stsProxyCmd = stsProxyCmd.replaceAll(" *%1$", "");
            appicusProfileGroups += "[Group1]\r\n";
            appicusProfileGroups += "WrkDir1=" + stsProxyPath + "\r\n";
            appicusProfileGroups += "Cmd1=C:\\Program Files\\Java\\jre6\\bin\\" + stsProxyCmd + "\r\n";
            appicusProfileGroups += "\r\n";
            // increment group number for use for first trunk group
            appicusGroupNum++;
         }
      }

      for (int i = 1; i <= skypeUsers.length; i++) {

         // Pads the trunk number to two digits by adding 100 and dropping the first digit. For
         // example, i=1 with skipExtraPorts=0 gives "101", which becomes "01". Only sums from 1 to
         // 99 stay distinct, since a sum of 100 gives "200" and then "00".
         String trunkNumStr = Integer.toString(i + skipExtraPorts + 100).substring(1);
         String trunkName = trunkNameBase + trunkNumStr;
         String trunkChanLogProperties = trunkName + "_log.properties";
         String trunkCfg = trunkName + ".cfg";
         String trunkContactUrl = "sip:" + trunkName + "@" + sipHost + ":" + hostPortBase;
         // hostPortBase grows by exactly one per trunk, so this port is the host port of the next
         // trunk. That makes it the redirect target used below.
         String nextTrunkContact = "@" + sipHost + ":" + (hostPortBase + 1);

         String trunkFromUrl = "\"" + trunkName + "\" <sip:" + trunkName + "@" + fromHost + ">";

         // skypecfg holds contents of config file we are generating
         String skypecfg = trunkTemplate;

         // if all users are the same, chaining is NOT enabled, and we set the
         // ignore action
         if (allUsersSame) {
            skypecfg = skypecfg.replaceAll("(?i)SkypeInboundAllChannelsBusyAction=.*",
                  "SkypeInboundAllChannelsBusyAction=ignore");
         } else if (chainInComingSkypeCalls) { // if chaining is being used
            // i is 1-based here, so skypeUsers[i] is the next trunk's user, and the last trunk
            // refuses. If users differ and chaining is off, the template's action stays.
            if (i < skypeUsers.length) {
               // if we are not the last user
               // send it up the chain to the next user
               skypecfg = skypecfg.replaceAll("(?i)SkypeInboundAllChannelsBusyAction=.*",
                     "SkypeInboundAllChannelsBusyAction=transferto:" + skypeUsers[i]);
            } else {
               skypecfg = skypecfg.replaceAll("(?i)SkypeInboundAllChannelsBusyAction=.*",
                     "SkypeInboundAllChannelsBusyAction=refuse");
            }
         } // END IF chainInComingSkypeCalls is specified

         // set sipinboundaction according to settings
         String sipInboundAllChannelsBusyAction = "busy"; // default is busy

         // redirect to the next trunk if 302 redirects are used and this is
         // not the last trunk
         if (i < (skypeUsers.length) // not the last one
               && use302Redirects) {
            // A busy trunk redirects to the next trunk's port, and "calleeid" is written as is.
            // The last trunk keeps "busy" because there is no next port.
            sipInboundAllChannelsBusyAction = "transferto:sip:calleeid" + nextTrunkContact;
         }

         skypecfg = skypecfg.replaceAll("(?i)SipInboundAllChannelsBusyAction=.*", "SipInboundAllChannelsBusyAction="
               + sipInboundAllChannelsBusyAction);
         // set the ports and log file of this trunk
         skypecfg = skypecfg.replaceAll("(?i)host_port=.*", "host_port=" + hostPortBase);
         skypecfg = skypecfg.replaceAll("(?i)audio_port=.*", "audio_port=" + audioPortBase);
         skypecfg = skypecfg.replaceAll("(?i)skype_audioportbase=.*", "skype_audioportbase=" + skypeAudioPortBase);
         skypecfg = skypecfg.replaceAll("(?i)logConfigFile=.*", "logConfigFile=" + trunkChanLogProperties);

         // accommodate 302 redirecting and/or chaining
         skypecfg = skypecfg.replaceAll("(?i)contact_url=.*", "contact_url=" + trunkContactUrl);
         skypecfg = skypecfg.replaceAll("(?i)from_url=.*", "from_url=" + trunkFromUrl);

         skypecfg = skypecfg.replaceAll("(?i)username=.*", "username=" + trunkName);
         if (passwordSeed.length() > 0) {
            skypecfg = skypecfg.replaceAll("(?i)passwd=.*", "passwd=" + trunkPassword);
         }
         if (useSkypeIdBinding) {
            // The template's own skypeUserId lines were removed earlier, so each config holds at
            // most one.
            skypecfg += "\r\n" + "skypeUserId=" + skypeUsers[i - 1] + "\r\n";
         }
         // if config already exists for this trunk,
         // keep the protected values from the last version
         skypecfg = retainProtectedFields(outputDir + trunkCfg, skypecfg);
         FileUtil.printLine("Writing trunk config file:" + outputDir + trunkCfg);

         // insert comment into beginning with CRC
         String version_comment = "#stsTrunkBuilder " + version
               + " generated trunk file " + trunkNumStr + " created: " + currentDateTime + " " + crcStr + "\r\n";
         // The header starts with '#', so stripFrom and findParam treat it as a comment when the
         // file is read back.
         skypecfg = version_comment + skypecfg;
         writeFile(outputDir + trunkCfg, skypecfg);

         // Create Channel Based Log Properties File
         FileUtil.printLine("Writing trunk log properties file:" + outputDir + trunkChanLogProperties);
         String currentlogFileContents = logFileContents;

         // The value is kept up to and including its first '/', and the rest becomes the trunk's
         // file name. For example, "logs/siptosis.log" becomes "logs/stsTrunk_01.log", and
         // "a/b/c.log" becomes "a/stsTrunk_01.log".
         currentlogFileContents = currentlogFileContents.replaceAll("(log4j.appender.L1.file=[^/]*/?).*", "$1" + trunkName + ".log");

         currentlogFileContents = currentlogFileContents.replaceAll("(log4j.appender.C1.file=[^/]*/?).*", "$1" + trunkName + "_call.log");

         currentlogFileContents = currentlogFileContents.replaceAll("(log4j.appender.M1.file=[^/]*/?).*", "$1" + trunkName + "_message.log");

         writeFile(outputDir + trunkChanLogProperties, currentlogFileContents);

         String trunkStartName = null;
         String trunkStopName = null;
         String trunkStopBaseCmd = null;
         String trunkStopScript = null;

         if (osType == OsFamily.windows) {
            String trunkStartBaseCmd = trunkStartBaseContents;
            trunkStartBaseCmd = trunkStartBaseCmd.replaceAll("(?i)osUserBase", osUserBase);
            trunkStartBaseCmd = trunkStartBaseCmd.replaceAll("(?i)stsTrunkNum", trunkNumStr);
            trunkStartBaseCmd = trunkStartBaseCmd.replaceAll("(?i)stsTrunkName", trunkName);
            // dirPath ends with a separator when non-empty, so "stsPathstsTrunkStartCmd" joins
            // into a full path. Backslashes are doubled because a replacement string treats a
            // backslash as an escape.
            trunkStartBaseCmd = trunkStartBaseCmd.replaceAll("(?i)stsPath", escapeBackslashes(dirPath));
            trunkStartBaseCmd = trunkStartBaseCmd.replaceAll("(?i)skypeUser", skypeUsers[i - 1]);

            // The stop template may already hold skypeUser and stsTrunkName placeholders, put
            // there by the stsEndTask substitutions above. They get filled here, so those edits
            // must run before these replacements.
            trunkStopBaseCmd = trunkStopBaseContents;
            trunkStopBaseCmd = trunkStopBaseCmd.replaceAll("(?i)osUserBase", osUserBase);
            trunkStopBaseCmd = trunkStopBaseCmd.replaceAll("(?i)stsTrunkNum", trunkNumStr);
            trunkStopBaseCmd = trunkStopBaseCmd.replaceAll("(?i)stsTrunkName", trunkName);
            trunkStopBaseCmd = trunkStopBaseCmd.replaceAll("(?i)stsPath", escapeBackslashes(dirPath));
            trunkStopBaseCmd = trunkStopBaseCmd.replaceAll("(?i)skypeUser", skypeUsers[i - 1]);

            // Generate the Windows-specific file contents
            String trunkStartCmd = trunkStartBaseCmd;
            trunkStartCmd = trunkStartCmd.replaceAll("(?i)stsTrunkStartCmd", startCmdWinName);

            trunkStartName = trunkName + "_start.bat";
            trunkStopName = trunkName + "_stop.bat";
            String trunkStopCmd = trunkStopBaseCmd;
            trunkStopCmd = trunkStopCmd.replaceAll("(?i)stsTrunkStopCmd", stopCmdWinName);

            // insert current stopname into stopAll scripts and include them
            trunkStopScript = trunkStopAllBaseContents;
            trunkStopScript = trunkStopScript.replaceAll("stsTrunkStopScript", trunkStopName);

            trunkStartCmd = trunkStartCmd.replaceAll("(?i)stsTrunkStopCmd", trunkStopName);

            trunkStartCmd = trunkStartCmd.replaceAll("(?i)stsPath", escapeBackslashes(dirPath));
            trunkStartCmd = trunkStartCmd.replaceAll("(?i)stsTrunkStopCmd", trunkStopName);
            trunkStopCmd = trunkStopCmd.replaceAll("(?i)stsPath", escapeBackslashes(dirPath));

            FileUtil.printLine("Writing trunk start file:" + outputDir + trunkStartName);
            writeFile(outputDir + trunkStartName, trunkStartCmd);
            FileUtil.printLine("Writing trunk stop file:" + outputDir + trunkStopName);
            writeFile(outputDir + trunkStopName, trunkStopCmd);

            // generate commands to start the siptosis module with this
            // trunk's config file
            String trunkSiptosisCmd = siptosisWinContents;

            // Specify the config file to open
            trunkSiptosisCmd = trunkSiptosisCmd.replaceAll("%1", trunkCfg);

            // skype start command for this trunk
            String appicusUserStartCmd = appicusSkypeStartCmd;

            // Specify our desired login name
            appicusUserStartCmd = appicusUserStartCmd.replaceAll("%1", trunkName);

            // determine which parameters are being passed
            boolean secondary = false;
            // The trunk counts as secondary if either start command contains /secondary. Otherwise
            // its group first ends tasks named "skype".
            if (skypeStartCmd.toLowerCase().indexOf("/secondary") >= 0) {
               secondary = true;
            }
            if (appicusSkypeStartCmd.toLowerCase().indexOf("/secondary") >= 0) {
               secondary = true;
            }

            appicusGroupNum++;
            String newTaskName = "";
            int stepNum = 1; // end-task step (when not secondary), skype start, then siptosis
            // Groups are numbered from 1. When stsProxyPath is set, group 1 holds the proxy and
            // trunk groups start at 2.
            appicusProfileGroups += "[Group" + appicusGroupNum + "]\r\n";
            if (secondary == false) {
               // we do not have /secondary, so end previous skype tasks first
               newTaskName = "skype";
               appicusProfileGroups += "WrkDir" + stepNum + "=" + dirPath + "\r\n";
               appicusProfileGroups += "Cmd" + stepNum + "=" + dirPath + "stsEndTask.exe " + newTaskName
                     + " ignorename\r\n";
               appicusProfileGroups += "Monitor" + stepNum + "=N\r\n";
               appicusProfileGroups += "Delay" + stepNum++ + "=12\r\n";
            }
            // continue with the skype start command
            appicusProfileGroups += "WrkDir" + stepNum + "=\r\n";
            appicusProfileGroups += "Cmd" + stepNum + "=" + appicusUserStartCmd + "\r\n";
            appicusProfileGroups += "Delay" + stepNum++ + "=5\r\n";

            // Write the command to start siptosis
            appicusProfileGroups += "WrkDir" + stepNum + "=" + dirPath + "\r\n";
            appicusProfileGroups += "Cmd" + stepNum + "=" + trunkSiptosisCmd + "\r\n";

            appicusProfileGroups += "\r\n";

         } // END IF - if osType is windows

         // On other systems the start-all base is an empty string, so these replacements find
         // nothing. Each trunk then adds only a line break.
         String trunkStartScript = trunkStartAllBaseContents;
         trunkStartScript = trunkStartScript.replaceAll("(?i)stsTrunkStartScript", trunkStartName);
         trunkStartScript = trunkStartScript.replaceAll("(?i)stsPath", escapeBackslashes(dirPath));
         trunkStartScript = trunkStartScript.replaceAll("(?i)stsTrunkName", trunkName);
         trunkStartScript = trunkStartScript.replaceAll("(?i)stsTrunkNum", trunkNumStr);
         trunkStartScript = trunkStartScript.replaceAll("(?i)osUserBase", osUserBase);

         if (trunkStopAllBaseContents != null) {
            trunkStopScript = trunkStopAllBaseContents;
            trunkStopScript = trunkStopScript.replaceAll("stsTrunkStopScript", trunkStopName);
            trunkStopScript = trunkStopScript.replaceAll("(?i)stsPath", escapeBackslashes(dirPath));
            trunkStopScript = trunkStopScript.replaceAll("(?i)stsTrunkName", trunkName);
            trunkStopScript = trunkStopScript.replaceAll("(?i)stsTrunkNum", trunkNumStr);
            trunkStopScript = trunkStopScript.replaceAll("(?i)osUserBase", osUserBase);
         }
         // add this trunk's start file contents into the trunk start all entries
         trunkStartAllEntries.append(trunkStartScript + "\r\n");
         // add this trunk's stop file contents to trunk stop all entries
         trunkStopAllEntries.append(trunkStopScript + "\r\n");

         // write .sip file entry for current trunk
         String pbxSipCurrentEntry = pbxSipTemplate;
         pbxSipCurrentEntry = pbxSipCurrentEntry.replaceAll("(?si)stsTrunkName", trunkName);
         pbxSipCurrentEntry = pbxSipCurrentEntry.replaceAll("(?si)stsTrunkNum", trunkNumStr);
         pbxSipCurrentEntry = pbxSipCurrentEntry.replaceAll("(?si)stsTrunkPort", Integer.toString(hostPortBase));
         pbxSipCurrentEntry = pbxSipCurrentEntry.replaceAll("(?si)stsTrunkPassword", trunkPassword);
         pbxSipCurrentEntry = pbxSipCurrentEntry.replaceAll("(?si)stsTrunkIp", sipHost);
         pbxSipTrunkEntries.append(pbxSipCurrentEntry + "\n");

         // write extension file entry for current trunk
         String pbxExtCurrentEntry = pbxExtTemplate;
         pbxExtCurrentEntry = pbxExtCurrentEntry.replaceAll("(?si)stsTrunkNum", trunkNumStr);
         pbxExtCurrentEntry = pbxExtCurrentEntry.replaceAll("(?si)stsTrunkName", trunkName);

         pbxExtTrunkEntries.append(pbxExtCurrentEntry + "\n");

         // update the values for the next trunk. Enforce nobody uses a port
         // twice
         skypeAudioPortBase += 2;
         audioPortBase += 2;
         hostPortBase += 1;

         if (osType == OsFamily.windows) {
            // Windows profiles go under a fixed folder on C:, and other systems use the output
            // directory, with one folder per trunk.
            cloneProfile("C:/skype_" + trunkName + "/", skypeUsers[i - 1]);
         } else {
            cloneProfile(outputDir + "skype_" + trunkName + "/", skypeUsers[i - 1]);
         }

      } // END FOR loop repeating for each trunk entry

      // write consolidated output file with all trunk entries into the
      // output directory
      FileUtil.printLine("Writing PBX server trunk additions file: " + outputDir
            + sipModFileName + " - you need to add this to your server config.");
      // The PBX files use ';' comments, as their templates do.
      String pbxModContents = ";generated by stsTrunkBuilder " + version + " at " + currentDateTime + " " + crcStr + "\r\n"
            + pbxSipTrunkEntries.toString();
      writeFile(outputDir + sipModFileName, pbxModContents);

      // Prefix and suffix are placed around all trunk entries at once. The empty lines left from
      // joining are then collapsed.
      pbxExtTrunkEntries = pbxExtTrunkEntries.insert(0, pbxExtPrefix).append(pbxExtSuffix);
      FileUtil.printLine("Writing PBX server trunk extension additions file: " + outputDir
            + extModFileName
            + " - you need to add this to your server config.");
      pbxExtTrunkEntries = new StringBuffer(collapseNewlines(pbxExtTrunkEntries.toString()));
      String pbxExtModContents = ";generated by stsTrunkBuilder " + version
            + " at " + currentDateTime + " " + crcStr + "\r\n" + pbxExtTrunkEntries.toString();
      writeFile(outputDir + extModFileName, pbxExtModContents);

      // write the start/stop scripts for all trunks
      if (osType == OsFamily.windows) {
         String allTrunkStartName = outputDir + startAllName + "_win.bat";
         String allTrunkStopName = outputDir + stopAllName + "_win.bat";

         // construct the start command file
         String trunkStartCmdFile = outputDir + startCmdWinName;
         String trunkStartCmdBaseContents = FileUtil.readFile("stsTrunkStartCmdBase_win.bat");
         String trunkStartCmdBaseCommands = trunkStartCmdBaseContents.replaceAll("skypeExeDrive", escapeBackslashes(skypeExeDrive));
         trunkStartCmdBaseCommands = trunkStartCmdBaseCommands.replaceAll("skypeExePath", escapeBackslashes(skypeExePath));
         trunkStartCmdBaseCommands = trunkStartCmdBaseCommands.replaceAll("skypeStartCmd", escapeBackslashes(skypeStartCmd));
         // without runas, start SipToSis with /NORMAL
         if (useRunAs != true) {
            if (trunkStartCmdBaseCommands.indexOf("SipToSis_win.bat") >= 0
                  && trunkStartCmdBaseCommands.indexOf("cfg") >= 0) {
               trunkStartCmdBaseCommands = trunkStartCmdBaseCommands.replaceAll("(SipToSis_win.bat.*cfg)", "start /NORMAL $1");
            }

         }
         trunkStartCmdBaseCommands = trunkStartCmdBaseCommands.replaceAll("(?i)stsPath", escapeBackslashes(dirPath));
         FileUtil.printLine("Writing: " + trunkStartCmdFile);
         writeFile(trunkStartCmdFile, trunkStartCmdBaseCommands);

         // construct the stop command file
         String trunkStopCmdFile = outputDir + stopCmdWinName;
         String trunkStopCmdBaseContents = FileUtil.readFile("stsTrunkStopCmdBase_win.bat");
         String trunkStopCmdBaseCommands = trunkStopCmdBaseContents.replaceAll("(?i)stsPath", escapeBackslashes(dirPath));
         FileUtil.printLine("Writing: " + trunkStopCmdFile);
         writeFile(trunkStopCmdFile, trunkStopCmdBaseCommands);

         // without runas, copy stsEndTask.exe to the output directory
         if (useRunAs != true) {

            String stsEndtaskWinCopyName = outputDir + "stsEndTask.exe";
            FileUtil.printLine("Writing: " + stsEndtaskWinCopyName);
            // cmd's copy treats '/' as a switch, so the target path is rewritten with backslashes.
            // "\\\\" in the replacement yields one backslash.
            String cmd = "cmd.exe /C copy /y stsEndTask.exe " + stsEndtaskWinCopyName.replaceAll("/", "\\\\");
            FileUtil.runCommand(cmd);
         }

         if (allTrunkStartName != null) {
            FileUtil.printLine("Writing all trunk startup script: " + allTrunkStartName);
            String allTrunkStartContentsText = collapseNewlines(trunkStartAllPrefix + trunkStartAllEntries
                  + trunkStartAllSuffix);
            allTrunkStartContentsText = allTrunkStartContentsText.replaceAll("(?i)stsPath", escapeBackslashes(dirPath));
            writeFile(allTrunkStartName, allTrunkStartContentsText);
         }
         if (allTrunkStopName != null) {
            FileUtil.printLine("Writing all trunk stop script: " + allTrunkStopName);
            String allTrunkStopContents = collapseNewlines(trunkStopAllPrefix + trunkStopAllEntries
                  + trunkStopAllSuffix);
            allTrunkStopContents = allTrunkStopContents.replaceAll("(?i)stsPath", escapeBackslashes(dirPath));
            writeFile(allTrunkStopName, allTrunkStopContents);
         }

         if (genAppicusServiceProfile) {
            String appicusIniName = appicusPath + "appicus.ini";
            String appicusIni = null;
            try {
               appicusIni = FileUtil.readFile(appicusIniName);
            } catch (FileNotFoundException e) {
               FileUtil.printLine("Appicus not installed in " + appicusPath
                     + " - skipping Appicus profile generation.");
            }
            if (appicusIni != null) {
               FileUtil.printLine("Writing Appicus Service Profile: "
                     + appicusIniName);
               // Everything from the first "[Group" header to the end is replaced by the generated
               // groups, while settings before it are kept. A file without groups simply gets them
               // appended.
               appicusIni = appicusIni.replaceAll("(?s)\\[Group.*", "");
               appicusIni += appicusProfileGroups;

               writeFile(appicusIniName, appicusIni);
            } // END IF appicusIni != null
         }
      } else { // not windows

         String stsControlContents = stsControlBase;
         stsControlContents = stsControlContents.replaceAll("(?i)stsPath", escapeBackslashes(dirPath));
         stsControlContents = stsControlContents.replaceAll("(?i)stsTrunkPrefix", trunkNameBase);
         stsControlContents = stsControlContents.replaceAll("(?i)osUserBase", osUserBase);
         // dirPath carries its trailing '/' here, and the script name is trunkNameBase followed by
         // "Control".
         String stsControlFile = dirPath + trunkNameBase + "Control";
         FileUtil.printLine("Writing: " + stsControlFile);
         writeFile(stsControlFile, stsControlContents);

         // generate Xvfb script
         String xvfbScriptFile = dirPath + "XauthXvfb";
         String xvfbScriptContents = FileUtil.readFile("XauthXvfb");

         FileUtil.printLine("Writing: " + xvfbScriptFile);
         writeFile(xvfbScriptFile, xvfbScriptContents);
      }

      FileUtil.printLine("Done.");
   } // END PROC generateTrunks

   /**
    * Doubles backslashes so the string can be used as a regex replacement
    */

   private static String escapeBackslashes(String input) {
      input = input.replace("\\", "\\\\");
      return input;
   }

   /**
    * Compute hex representation of md5 has for a given string
    */

   private static String md5Hex(String input) {
      MessageDigest md5;
      StringBuffer hexString = new StringBuffer();
      byte[] inputBytes = input.getBytes();
      try {
         // Every Java platform must provide MD5. If it were missing, the method would return an
         // empty string.
         md5 = MessageDigest.getInstance("MD5");
         md5.reset();
         md5.update(inputBytes);
         byte[] hash = md5.digest();

         for (int i = 0; i < hash.length; i++) {
            // No zero padding is added, so byte 0x0a gives "a" rather than "0a" and the result can
            // be shorter than 32 characters. Changing this would change every derived password.
            hexString.append(Integer.toHexString(0xFF & hash[i]));
         }
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
         FileUtil.printError("Error generating password. ");
      }
      return hexString.toString();
   }

   /**
    * Writes the content to the given file, one byte per character
    */

   private static void writeFile(String filename, String content) throws IOException {
      // strip carriage returns if we are not on windows
      if (osType != OsFamily.windows) {
         // Templates may use CRLF throughout. On other systems every CR is removed here, including
         // in content copied from input files.
         content = content.replace("\r", "");
      }
      FileOutputStream outFile = new FileOutputStream(new java.io.File(filename));
      for (int i = 0; i < content.length(); i++) {
         // write(int) keeps only the low 8 bits of each char, so characters above U+00FF are not
         // written intact.
         outFile.write(content.charAt(i));

      }
      outFile.close();
   }

   /**
    * Loads the trunk builder settings from the given properties file
    */

   public static boolean loadConfig(String configFileName) {
      FileUtil.printLine("Loading trunk definition file: " + configFileName);
      Properties contents = new Properties();
      try (FileInputStream configFileStream = new FileInputStream(configFileName)) {
         // Properties.load treats a backslash as an escape, so backslashes in the file's values
         // must be doubled.
         contents.load(configFileStream);
      } catch (IOException e) {
         FileUtil.printError("Could not read configuration file. " + e.getMessage());
         return false;
      }

      try {
         ConfigTrunks.siptosisConfigFile = contents.getProperty("stsBaseConfigFile", "siptosis.cfg").trim();
         ConfigTrunks.sipBaseConfFile = contents.getProperty("stsTrunkPBXSipBaseFile", "stsTrunkPBXSipBase.conf").trim();
         ConfigTrunks.extBaseConfFile = contents.getProperty("stsTrunkPBXExtBaseFile", "stsTrunkPBXExtBase.conf").trim();
         // An empty value still gives one entry, because split returns the whole string when there
         // is no comma. Entries are trimmed later in generateTrunks.
         skypeUsers = contents.getProperty("skypeUserList", "skypetrunkuser1,skypetrunkuser2").split(",");
         passwordSeed = contents.getProperty("passwordSeed", "").trim();
         trunkNameBase = contents.getProperty("trunkNameBase", "stsTrunk_").trim();
         osUserBase = contents.getProperty("osUserBase", "stsTrunk_").trim();
         use302Redirects = contents.getProperty("use302RedirectsToFreeChannel", "false").trim().equals("true");
         shiftPortsAboveBase = contents.getProperty("shiftPortsAboveBase", "false").trim().equals("true");
         genAppicusServiceProfile = contents.getProperty("genAppicusServiceProfile", "false").trim().equals(
               "true");
         appicusJavaPath = contents.getProperty("AppicusJavaPath", "").trim();
         appicusSkypeStartCmd = contents.getProperty("AppicusSkypeStartCmd", "").trim();
         appicusPath = contents.getProperty("AppicusPath", "").trim();
         String skipExtraStr = contents.getProperty("skipExtraPorts", "0").trim();
         if (skipExtraStr == null || skipExtraStr.length() < 1) {
            FileUtil.printLine("Error: Paramter skipExtraPorts is invalid.");
            System.exit(1);
         }
         skipExtraPorts = Integer.parseInt(skipExtraStr);

         useSkypeIdBinding = contents.getProperty("useSkypeIdBinding", "false").trim().equals("true");
         useRunAs = contents.getProperty("useRunAs", "true").trim().equals("true");
         chainInComingSkypeCalls = contents.getProperty("chainInComingSkypeCalls", "true").trim().equals("true");
         skypeStartCmd = contents.getProperty("skypeStartCmd",
               "start /NORMAL /D\"C:\\Program Files\\Skype\\Phone\\\" /I Skype.exe /minimized /nosplash").trim();
         skypeExePath = contents.getProperty("skypeExePath", "\"C:\\Program Files\\Skype\\Phone\\\"").trim();
         // This takes the first two characters of the path without quotes, for example "C:". A
         // shorter value throws StringIndexOutOfBoundsException, and the catch below turns that
         // into a false return.
         skypeExeDrive = skypeExePath.replaceAll("\"", "").substring(0, 2);

         protectedParams = contents.getProperty("protectedParams", "").trim();
         // An empty protectedParams splits into one empty entry, so protectedParamList is never
         // empty after loading.
         protectedParamList = protectedParams.split(",");
         for (int i = 0; i < protectedParamList.length; i++) {
            protectedParamList[i] = protectedParamList[i].trim();
         }

         // osType is decided only here, so scripts follow the system running the builder.
         osType = OsFamily.linux;
         if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            osType = OsFamily.windows;
         }
         cloneSource = contents.getProperty("cloneSource", "").trim();
         cloneOverwrite = contents.getProperty("cloneOverwrite", "false").trim().equals("true");
         stsProxyPath = contents.getProperty("stsProxyPath", "").trim();
      } catch (Exception e) {
         System.err.println("configuration error: " + e.getMessage());
         return false;
      }

      return true;
   }

   /**
    * strips away everything in string after the character given
    */

   private static String stripFrom(String input, char afterChar) {
      // The character goes into the regex unescaped, which works for '#' and ';'. '.' stops at
      // line ends, so each line loses everything from the first occurrence on. For example,
      // "audio_port=8000#x" becomes "audio_port=8000", and a '#' inside a value cuts that value
      // short.
      input = input.replaceAll(afterChar + ".*", "");
      return input;
   }

   /**
    * Turns any occurrences of sequences of multiple newline sequences into a
    * single newline sequence and removes leading newlines
    */

   private static String collapseNewlines(String input) {
      // Any run of two or more CR/LF characters becomes one CRLF, so a lone "\r\n" stays a CRLF
      // while a lone "\n" is left alone. For example, "a\n\n\nb" becomes "a\r\nb".
      input = input.replaceAll("(?s)(?:\\r|\\n){2,}", "\r\n");
      // Newlines at the very start are dropped, while a single trailing newline stays.
      input = input.replaceAll("^(?:\\r|\\n)+", "");
      return input;
   }

   /**
    * find the value of a parameter in a string
    *
    */

   private static String findParam(String parameter, String contents) {
      // The name match is case-sensitive, the first assignment wins, and the value runs to the end
      // of its line. The lookbehind skips only a '#' directly before the name, and the name is
      // inserted into the regex unescaped.
      String paramAssignRegex = "(?<!#)" + parameter + "=([^\r\n]*)([\r\n]|$)";
      Pattern pattern = Pattern.compile(paramAssignRegex);
      Matcher matcher = pattern.matcher(contents);
      if (matcher.find()) {
         return matcher.group(1);
      }
      return null;
   }

   /**
    * Loads existing trunk .cfg file in file system and ensures that the params listed in
    * the protectedParamList always keep their previous values. If file doesn't
    * already exist or is empty, the input is just returned.
    *
    */

   private static String retainProtectedFields(String filename, String input) throws IOException {
      // if there are no protected fields then abort
      if (protectedParamList.length == 0) {
         return input;
      } else { // protected fields found
         // load values from last file we generated
         String previousConfigFileContents;
         try {
            previousConfigFileContents = FileUtil.readFile(filename);
            if (previousConfigFileContents.length() == 0) {
               return input;
            }
         } catch (FileNotFoundException e) {
            return input;
         }

         FileUtil.printLine("Retaining protected fields in file: " + filename);
         for (int i = 0; i < protectedParamList.length; i++) {
            // A blank entry is skipped. This includes the single empty entry an empty
            // protectedParams produces.
            if (protectedParamList[i].length() > 0) {
               String fieldValue = findParam(protectedParamList[i], previousConfigFileContents);
               // set the value into generated config file, unless the previous file lacks it
               if (fieldValue != null) {
                  input = input.replaceAll("(?i)" + protectedParamList[i] + "=.*",
                        Matcher.quoteReplacement(protectedParamList[i] + "=" + fieldValue));
               }
            } // END IF determine if paramlist entry is non-blank
         } // END FOR loop repeating for each entry in protect field list
      } // END ELSE protected fields were found, there is a previous file from
       // which to seek data

      return input;
   } // END FUNCTION retainProtectedFields

   /**
    * Clones the Skype profile from cloneSource into the destination folder and
    * patches the cloned settings files. Only done when all users are the same
    * as the source profile.
    *
    */

   private static void cloneProfile(String destinationFolder, String skypeUserId) {
      // Backslashes become '/', so the path regexes below deal with only one separator.
      cloneSource = cloneSource.replaceAll("\\\\", "/").trim();
      // cloning is disabled, bail now
      if (cloneSource == null || cloneSource.length() == 0) {
         return;
      }

      if (cloneSource.endsWith("/") == false) {
         cloneSource = cloneSource + "/";
      }

      String destinationProfileFolder = destinationFolder + skypeUserId + "/";
      FileUtil.printLine("Cloning Skype Profile: " + cloneSource + "-->" + destinationProfileFolder);

      // "C:/profiles/user1/" gives parent "C:/profiles" and leaf "user1". The leaf must equal the
      // trunk's user, ignoring case.
      String cloneParentSource = cloneSource.replaceAll("/[^/]*/$", "");
      String cloneLeafSource = cloneSource.replaceAll("^.*/([^/]+)/$", "$1");

      // only clone if all users are the same and match the source profile
      if (allUsersSame == false || skypeUserId.toLowerCase().equals(cloneLeafSource.toLowerCase()) == false) {

         FileUtil.printLine("Clone skipped - users must all be the same as source.");
         return;
      }

      boolean doIt = true;
      File destProfileFile = new File(destinationFolder);
      // Only whether the destination folder exists is checked. With cloneOverwrite=false an
      // existing folder is left as is, but the patching below still runs.
      if (cloneOverwrite == false && destProfileFile.exists()) {
         doIt = false;
      }
      if (doIt) {
         // copy the parent folder of the source profile
         FileUtil.copyDirectory(cloneParentSource, destinationFolder);

         // copy the source profile into the user's profile folder
         FileUtil.copyDirectory(cloneSource, destinationProfileFolder);

         FileUtil.printLine("Clone completed.");
      } else {
         FileUtil.printLine("Cloning skipped - " + destinationFolder + " already exists.");
      }

      // Patch needed fields into the newly cloned profile
      FileUtil.printLine("Patching");
      Vector<File> settingsFiles = new Vector<File>();
      settingsFiles.add(new File(destinationFolder, "shared.xml"));
      settingsFiles.add(new File(destinationProfileFolder, "config.xml"));
      // cloneCount++ gives each patcher a distinct number within a run.
      ConfigPatcher cp = new ConfigPatcher(patchConfigFile, cloneCount++);

      // This replaces the text between <Default> and </Default> inside <Account> with this trunk's
      // user id.
      cp.addSharedPatch("(?s)(<Account>[^<]*<Default>)[^<]*(</Default>[^<]*</Account>)", "$1" + skypeUserId + "$2");

      cp.addConfigPatch("(?s)<SyncSet>.*</SyncSet>", "<SyncSet>\r\n    </SyncSet>");
      cp.patchFiles(settingsFiles);

      FileUtil.printLine("Done.");
   }

}// END CLASS

// END FILE
