/*
 * Rewrites the config.xml and shared.xml files found in directories whose paths contain "skype_"
 * plus the trunk name base, using regex patches and port settings read from a properties file. The
 * constructor loads the properties into the patch lists and port fields. applyPatches then has
 * FileUtil search for matching files, and patchFiles runs patchFile on each one, logging any
 * per-file exception and moving on. patchFile writes a backup before rewriting the file in place.
 * portOffset is shared state that advances after every shared.xml, so each shared.xml patched gets
 * the next ports in sequence.
 */
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public final class ConfigPatcher {
	private String baseDir = null;
	private String skypeRegex = null;
	private String configRegex = null;
	/**
	 * configPatches apply only to files ending in config.xml and sharedPatches only to shared.xml,
	 * each in list order, so a later regex sees the output of earlier ones.
	 */
	private java.util.Vector<Replacement> configPatches = new java.util.Vector<Replacement>();
	private java.util.Vector<Replacement> sharedPatches = new java.util.Vector<Replacement>();
	/**
	 * Added to both starting ports, then grown by portIncrement after each shared.xml; e.g. start
	 * 5000 and increment 10 give 5000 to the first shared.xml and 5010 to the second.
	 */
	private int portOffset = 0;
	private int startingSkypePort = 0;
	private int startingListeningPort = 0;
	private int portIncrement = 0;
	/**
	 * One timestamp names every backup from this patcher; backups end past ".xml", so configRegex,
	 * which must match the whole path, skips them on later runs.
	 */
	private long startTime = System.currentTimeMillis(); 

	ConfigPatcher(String cfgFile ){
		if(!loadConfig(cfgFile)){
			System.err.println("Not Configured!");
			return;
		}
	}

	ConfigPatcher(String cfgFile, int portOffset ){
		if(!loadConfig(cfgFile)){
			System.err.println("Not Configured!");
			return;
		}
		this.portOffset = portOffset;
	}

	protected final void addConfigPatch( String regex, String replacement ){
		configPatches.add(new Replacement(regex, replacement));
	}

	protected final void addSharedPatch( String regex, String replacement ){
		sharedPatches.add(new Replacement(regex, replacement));
	}

	protected final void applyPatches(){
		// sharedPatches stays empty only when loading stopped before the shared section, since
		// even a blank property adds one entry.
		if(sharedPatches.size() == 0 ){
			FileUtil.printLine("No patch definitions configured.");
			return;
		}
		patchFiles( new FileUtil().searchFiles(baseDir.trim(), skypeRegex, configRegex, true) );
	}

	protected final void patchFiles( Vector<File> fileVector ){
		FileUtil.printLine(fileVector.size()+" files to patch");
		// PATCH FILES
		for (int i = 0; i < fileVector.size(); i++){
			try {
				patchFile( fileVector.get( i ) );
			}
			catch ( Exception e ){
				FileUtil.logError("Patch Error", e );
			}
		}
	}

	private boolean loadConfig(String configFileName){
		java.util.Properties props = new java.util.Properties();
		try (FileInputStream propFis = new FileInputStream(configFileName)) {
			props.load(propFis);
		} catch (java.io.IOException ioe ){
			FileUtil.printLine("Could not read configuration file. "+ioe.getMessage() );
			return false;
		}

		try {
			startingSkypePort = Integer.parseInt(props.getProperty("patchStartingSkypePort", "0"));
			startingListeningPort = Integer.parseInt(props.getProperty("patchStartingSkypeListeningPort", "0"));
			portIncrement = Integer.parseInt(props.getProperty("patchSkypePortIncrement", "0"));

			String trunkNameBase = props.getProperty("trunkNameBase", "stsTrunk_");

			if ( System.getProperty( "os.name" ).toLowerCase().contains("windows")){
				baseDir = "C:\\";
			} else {
				String baseFile = props.getProperty("stsBaseConfigFile","siptosis.cfg");
				// Drops the last path segment, e.g. "/etc/sts/siptosis.cfg" gives "/etc/sts", then
				// "/etc/sts/"; a bare file name gives the current directory, where the clones are.
				baseDir = baseFile.replaceAll("/?[^/]*$", "");
				if(baseDir.length() > 0) baseDir += "/"; else baseDir = ".";
			}

			// E.g. trunkNameBase "stsTrunk_" gives ".*skype_stsTrunk_.*", and the search only
			// enters paths containing that text.
			skypeRegex = ".*skype_" + trunkNameBase + ".*";
			configRegex = ".*(config|shared)\\.xml";
			String cRegex = props.getProperty("patchConfigRegex","");
			String cReplace = props.getProperty("patchConfigReplace","");
			// split drops trailing empty strings, so an empty last replacement would unbalance the
			// counts; the text "null", in any case, stands for an empty replacement instead. A
			// blank property splits to one empty string, which gives a patch with an empty regex
			// and an empty replacement that leaves text unchanged.
			String[] cRegexArray = cRegex.split("~:~");
			String[] cReplaceArray = cReplace.split("~:~");

			if ( cReplaceArray.length != cRegexArray.length ){
				throw new Exception("configRegex/configReplacements not balanced");
			}
			for ( int i = 0; i < cRegexArray.length; i++ ){
				if ( cReplaceArray[ i ].equalsIgnoreCase("null") ){
					addConfigPatch( cRegexArray[ i ], "" );
				} else {
					addConfigPatch( cRegexArray[ i ], cReplaceArray[ i ] );
				}
			}

			String sRegex = props.getProperty("patchSharedRegex","");
			String sReplace = props.getProperty("patchSharedReplace","");
			String[] sRegexArray = sRegex.split("~:~");
			String[] sReplaceArray = sReplace.split("~:~");

			if ( sReplaceArray.length != sRegexArray.length ){
				throw new Exception("sharedRegex/sharedReplacements not balanced");
			}
			for ( int i = 0; i < sRegexArray.length; i++ ){
				if ( sReplaceArray[ i ].equalsIgnoreCase("null") ){
					addSharedPatch( sRegexArray[ i ], "" );
				} else {
					addSharedPatch( sRegexArray[ i ], sReplaceArray[ i ] );
				}
			}
		} catch (Exception e ){
			System.err.println("configuration error: "+e.getMessage() );
			return false;
		}
		return true;
	}

	private void patchFile(File file) throws java.io.IOException{
		String fileName = file.getPath();
		FileUtil.printLine("File: "+fileName);
		String fileText = FileUtil.readFile(fileName);
		// make backup
		FileUtil.writeFile(fileName+".bak_"+startTime, fileText);

		if(fileName.endsWith("config.xml") ){
			for (int i = 0; i < configPatches.size(); i++ ){
				Replacement re = configPatches.get(i);
				fileText = fileText.replaceAll(re.regex, re.replacement);
			}
		}
		else if(fileName.endsWith("shared.xml") ){
			for (int i = 0; i < sharedPatches.size(); i++ ){
				Replacement re = sharedPatches.get(i);
				fileText = fileText.replaceAll(re.regex, re.replacement);
			}
			if(startingSkypePort > 0 ){
				// Only a Port line ending in CRLF is removed; a fresh Port line is then inserted
				// after every closing NatTracker tag.
				fileText = fileText.replaceAll("<Port>[0-9]*</Port>\r\n","");
				String port = String.valueOf(startingSkypePort + portOffset);
				fileText = fileText.replaceAll(
					"</NatTracker>",
					"</NatTracker>\r\n"
					+"      <Port>"+port+"</Port>"
					);
			}
			if(startingListeningPort > 0 ){
				String port = String.valueOf(startingListeningPort + portOffset);
				fileText = fileText.replaceAll(
					"<ListeningPort>[0-9]*</ListeningPort>",
					"<ListeningPort>"+port+"</ListeningPort>"
					);
			}
			// Advanced for each shared.xml even when both starting ports are 0, so file order
			// decides which port each file gets.
			portOffset += portIncrement;
		}
		FileUtil.writeFile(fileName, fileText);
	}
}
// end of ConfigPatcher
