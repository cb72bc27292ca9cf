/*
 * File helpers for the patcher and installer: a filtered directory walk, whole-file read and
 * write, directory copy, console output and running an external command. searchFiles stores its
 * regex filters in instance fields that the recursive collectFiles reads, so a FileUtil instance
 * holds the state of one search at a time. The other helpers are static. readFile and writeFile
 * together keep a file's bytes unchanged across a read and rewrite.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
* Base FileIO
*/
public final class FileUtil {
	private String pathFilter = null;
	private String fileFilter = null;
	private boolean recursive = false;
	private int depth = 0;
	/**
	 * Empty means no date test; otherwise a file passes when its yyyy/MM/dd modification date
	 * sorts at or after this value, and the fixed-width fields make string order match date order.
	 */
	private String modifiedSince = "";
	private java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy/MM/dd");

	protected final Vector<File> searchFiles( String pathName, String pathRegex, String fileRegex, boolean recurse){
		pathFilter = pathRegex;
		fileFilter = fileRegex;
		recursive = true;
		System.out.println("Path: "+pathName+" PathFilter: "+pathFilter+" FileFilter: "+fileFilter);
		return collectFiles( new File( pathName ), true );
	}

  // walks directories whose paths match pathFilter and collects files matching both filters
  private Vector<File> collectFiles( File root, boolean dir ){
    Vector<File> toFind = new Vector<File>();
		if ( root.isDirectory() ){
			if( recursive || dir ){
				String[] files = root.list();
				if ( files != null ) {
					for ( int i = 0; i < files.length; i++ ){
						File file = new File( root, files[ i ] );
						// Backslashes become slashes so the regexes also fit Windows paths; a
						// child whose slash-ended path fails pathFilter is neither searched nor
						// collected.
						String path = file.getPath().replaceAll("\\\\","/");
						if( !path.endsWith("/") ) path = path + "/";
						if(!path.matches( pathFilter )) continue;
						toFind.addAll( collectFiles( file, false ) );
					}
				}
			}
		} else {
			String path = root.getPath().replaceAll("\\\\","/");
			// A file must fully match both filters, with no trailing slash; e.g.
			// ".../skype_stsTrunk_01/shared.xml" passes ".*skype_stsTrunk_.*" and
			// ".*(config|shared)\\.xml".
			if( path.matches(pathFilter) && path.matches(fileFilter) &&
				( modifiedSince.equals("") || dateFormat.format(
					new java.util.Date( root.lastModified() ) ).compareTo(modifiedSince) >= 0 )
				){
				toFind.add( root );
			}
    }
		return toFind;
  }

	protected static String readFile(String fileName) throws java.io.IOException {
		StringBuffer sb = new StringBuffer();
		try (java.io.FileInputStream fis = new java.io.FileInputStream(new File(fileName))) {
			// Each byte becomes one char from 0 to 255, matching the ISO-8859-1 encoding writeFile
			// uses, so arbitrary bytes survive a read, edit and write.
			int data = fis.read();
			while(data != -1){
				sb.append((char)data);
				data = fis.read();
			}
		}
		return sb.toString();
	}
	/**
	 * Each char is written as one byte, as readFile read it.
	 * Any write failure ends the process with status 1.
	 */
	protected static String writeFile(String fileName, String content) {
		try {
			java.io.Writer fw = new java.io.OutputStreamWriter(new FileOutputStream(fileName), "ISO-8859-1");
			fw.write(content);
			fw.close();
		} catch (Exception e){
			FileUtil.logError("Error: ", e);
			System.exit(1);
		}
		return content;
	}
	protected static void printLine (String buf ){
		System.out.println( buf );
	}
	protected static void printError (String buf ){
		System.err.println( buf );
	}
	/** log an exception. appends " - " and the exception's localized message
	* to your message and prints it to stderr.
	* @param msg String - what we were trying to do.
	* @param t Throwable - thrown error
	*/
	protected static void logError(String msg, Throwable t ){
		msg += " - "+t.getLocalizedMessage();
		System.err.println( msg );
	}

	private static boolean copyFile(String sourceFile, String destFile) {
		File f1 = new File(sourceFile);
		File f2 = new File(destFile);
		// The destination is created or truncated; on any error the stack trace is printed and
		// false is returned, so copyDirectory does not count that file.
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(f1), 4096);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f2), 4096)) {
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	protected static int copyDirectory( String sourceDir, String targetDir ){
		sourceDir = sourceDir.replaceAll("\\\\","/");
		targetDir = targetDir.replaceAll("\\\\","/");
		new File(targetDir).mkdirs();
		System.out.println("Copying "+sourceDir+" --> "+targetDir);
		int count = 0;
		File[] files = new File( sourceDir ).listFiles();
		// Null when sourceDir is missing or not a directory, which gives 0 copied; below, only
		// regular files at the top level are copied.
		if(files==null) return 0;
		for ( int i = 0; i < files.length; i++ ){
			if( !files[ i ].isDirectory() ){
				if( copyFile( files[ i ].getAbsolutePath(), targetDir +  files[ i ].getName() ) ) count++;
			}
		}
		return count;
	}

	protected static boolean runCommand(String cmd){
		BufferedReader stdInput = null;
		try {

			// Arguments are split on single spaces, so no argument can contain a space, and
			// doubled spaces give empty arguments.
			String[] cmdargs = cmd.split(" ");

			ProcessBuilder pb = new ProcessBuilder(cmdargs);
			// Merging stderr into stdout lets one read loop drain all output before waitFor.
			pb.redirectErrorStream(true);

			Process p = pb.start();

  		stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
  		String s;

			StringBuffer msg = new StringBuffer();
			while ( (s = stdInput.readLine()) != null) {
				if(msg.length() > 0 ) msg.append("\r\n");
				msg.append(s);
  		}
			if( msg.length() > 0 ){
				if(msg.toString().contains("An unexpected error") ){
					System.out.println("An unexpected error occurred");
				} else {
					System.out.println(msg);
				}
			}
			stdInput.close();

      p.waitFor();
      // True only for exit status 0; any exception, including failure to start, is logged and
      // gives false.
      if ( p.exitValue() == 0 )
  			return true;
		} catch ( Exception e ){
			try {
				stdInput.close();
			} catch (Exception st){}
			logError("Error running command", e );
  	}
		return false;
	}
}
