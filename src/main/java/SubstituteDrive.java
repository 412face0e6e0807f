/*
 * Maps a project folder to a free Windows drive letter with the SUBST command, or removes such a
 * mapping, as chosen by the command-line arguments. For "substitute", main stores the project's
 * last folder name and a marker file name in static fields, and substitute scans letters A to Z,
 * skipping any letter that already exists. After each successful SUBST it looks for the marker
 * file through the new drive. If the marker is found it writes the letter to build-drive.txt; if
 * not, it removes that mapping, pauses and tries the next letter. runCommand runs each command and
 * reports success only on exit code zero.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class SubstituteDrive {
	static String SubstituteAction; 
	static String ProjectPath; 
	static String DriveToUnsubstitute;
	/**
	 * Keeps a leading backslash so main can append it to the output directory, e.g. "C:\out"
	 * becomes "C:\out\build-drive.txt".
	 */
	static String ResultFileName = "\\build-drive.txt";
	static String ProjectName;
	static String UniqCodeFile;
	
	public static void main(String[] args) {
	
		// Arguments are the action, then a folder or drive letter, then an output directory, then
		// a project path, then a marker name; args[2] is read for both actions, so at least three
		// arguments are needed.
		SubstituteAction = args[0];
		ResultFileName = args[2] + ResultFileName;
		
		if (SubstituteAction.equalsIgnoreCase("substitute") ) {
			 System.out.print("Substituting Drive");
			 ProjectPath = args[1];
			 // Must be set before substitute runs, because substitute reads ProjectName and
			 // UniqCodeFile from these static fields rather than from parameters.
			 ProjectName = lastFolderNameInPath(args[3]);
			 UniqCodeFile = args[4];
			substitute(ProjectPath,ResultFileName);
		} else if(SubstituteAction.equalsIgnoreCase("unsubstitute")) {
			 System.out.print("unSubstituting Drive");
			 DriveToUnsubstitute = args[1];
			unsubstitute(DriveToUnsubstitute);
		}

	}
	
	public static void substitute(String pathToSubstitute, String pathToBuildDriveFile) {

		 System.out.print("Substituting Drive");
		 
		 // If File already exist on file system
		 File f = new File(pathToBuildDriveFile);
		 // Deletes any earlier result, so a missing file after the run means no drive letter was
		 // kept.
		 if (f.exists() && !f.isDirectory()) { 
			f.delete();
		 }
		 //Iterate on all possible drives	
		 for (char ch ='A' ; ch <= 'Z' ; ch++) {
			 File fa = new File(ch + ":\\");
			 // A letter whose root already exists is in use.
			 if (fa.exists() || fa.isDirectory()) { 
				 //If drive already present, check next one
		        continue;
		    }
			 
			 // If currently processed drive is free, substitute it for ProjectPath
			 boolean res = runCommand("SUBST "+ch+": \""+pathToSubstitute+"\"", true);
			 if(res == true) {
				 
				 //Check for Metadata File if found
				 String uniqueFilePath = ch + ":" + File.separator +  ProjectName + File.separator + UniqCodeFile;
				 File UniqCodefileObj = new File (uniqueFilePath); 
				 // With drive F, project "app" and marker "id.txt" this checks F:\app\id.txt,
				 // confirming the new drive shows this project.
				 boolean uniqueFileExists = UniqCodefileObj.getAbsoluteFile().exists();
				 //If metadata File found , Process successfully done
				 if (uniqueFileExists == true) {
					 System.out.println("Success. Drive Substituted and UniqCodeFile ["+uniqueFilePath+"] found.");
				
					 try {
							 PrintWriter writer = new PrintWriter(pathToBuildDriveFile, "UTF-8");
							 writer.print(ch);
							 writer.close();
							 return;
							 
					} catch (IOException e) {
							System.out.println("Cannot write substituted drive to file.");
							// The letter could not be recorded, so the mapping is removed rather
							// than left unrecorded.
							unsubstitute(String.valueOf(ch));
							return;
					}	 
				}
				 else {
					 System.out.println("Parallel build issue : Drive Substitution returned success but Unique File ["+uniqueFilePath+"] not found.");
					 // The mapping is removed before the loop moves on, so each failed attempt
					 // leaves no drive behind.
					 unsubstitute(String.valueOf(ch));
					 if (ch != 'Z') {
						 System.out.println("Checking if next drive is available");
					 } else {
						 System.out.println("We din't find any vacant drive to substitute");
					 }
					 try {
						 Thread.sleep(250);
					 } catch (InterruptedException e1) {
						e1.printStackTrace();
					 }
				 }
			 } else {
				 if (ch != 'Z') {
					 System.out.println("Checking if next drive is available");
				 } else {
					 System.out.println("We din't find any vacant drive to substitute");
				 }
			 }
		 }
	}

	public static void unsubstitute(String driveToUnsubstitute) {
		 
		 System.out.print("Unsubstituting Drive " + driveToUnsubstitute);
		 
		 // Expects a bare letter: "F" gives "SUBST F: /d".
		 boolean res = runCommand("SUBST "+driveToUnsubstitute+": "+"/d", true);
		 if (res == true) {
			 System.out.print("Unsubstitution successful for Drive " + driveToUnsubstitute);
		 } else {
			 System.out.print("Unsubstitution failed for Drive " + driveToUnsubstitute);
		 } 
		 
	 }
	 
	 /*********************************************************************
         * Function             : runCommand
         *
         * Arguments            : cmd : Command and its Arguments to run
         *                        enableLogging: If set to True, Command logs printed on console
         *
         * Function Description : Runs Commands and prints status on console
         *********************************************************************/

	public static Boolean runCommand(String cmd, boolean enableLogging) {
		Process p;
		String tmpStr = null;
		String res = "";
		Integer exitVal = -11;
		System.out.println("Running command ="+cmd);
		try {
			p = Runtime.getRuntime().exec(cmd);
			if(enableLogging) { // Get logs. Convert to string
				BufferedReader stdInput = new BufferedReader(
						new InputStreamReader(p.getInputStream()));
				
				// Standard output is read to its end before standard error is read.
				while ((tmpStr = stdInput.readLine()) != null) {
					res = res.concat(tmpStr + "\n");
				}
				
				BufferedReader stdError = new BufferedReader(
						new InputStreamReader(p.getErrorStream()));
				
				while ((tmpStr = stdError.readLine()) != null) {
					res = res.concat(tmpStr + "\n");
				}
			}
			
			// If exec or waitFor throws, exitVal keeps -11 and the method returns false.
			exitVal = p.waitFor();
		} catch (Exception e) {
			res = res.concat("exception occured"+e.getMessage()+"\n");
		}
		System.out.println(res);
		System.out.println("Process Exit status = " +exitVal);
		if(exitVal == 0) {
			return true;
		}
		return false;
	}
	
	public static String lastFolderNameInPath(String filePath) {
		File f = new File(filePath);
		// Returns only the final path part, e.g. "C:\src\app" gives "app".
		return f.getName();
	}
	

}
