/*
 * Runs the SubstituteDrive program end to end, starting it as a separate java process for each
 * call, then checks the result file and the drive-letter symbolic links it leaves in a temporary
 * folder for each test. run builds the command line and returns the combined output. substitute
 * and mapped wrap the common call and the per-letter check. noneMapped sweeps the letters through
 * Z.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test runs the program as its users do: one java process a run, stubs/SUBST first on
// PATH, a temporary folder as its current folder (where the stand-in leaves its X: links).
public class SubstituteDriveTest {
	@TempDir
	Path dir;

	String run(String... args) throws Exception {
		// The four fixed slots hold java, -cp, the test JVM's class path and the main class, so
		// the child loads the same compiled classes; two args give a six-element command.
		String[] cmd = new String[args.length + 4];
		cmd[0] = "java"; cmd[1] = "-cp"; cmd[2] = System.getProperty("java.class.path"); cmd[3] = "SubstituteDrive";
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Merging stderr into stdout lets one read capture every message, and reading before
		// waitFor keeps a full pipe from stalling the child.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
		// The stubs folder is resolved against the test JVM's working directory, not dir, and
		// placed ahead of the inherited PATH.
		pb.environment().put("PATH", Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	String substitute(String folder) throws Exception {
		// Passes the folder to map, the output folder, the project folder and the marker name in
		// that order; only the first varies between tests.
		return run("substitute", dir.resolve(folder).toString(), dir.resolve("out").toString(), dir.resolve("my work/Proj").toString(), "marker.txt");
	}

	boolean mapped(char ch) {
		// A letter counts as mapped when a symbolic link named like "A:" exists directly in dir.
		return Files.isSymbolicLink(dir.resolve(ch + ":"));
	}

	@Test
	void substituteMapsOneDriveAndWritesItsLetter() throws Exception {
		Files.createDirectories(dir.resolve("my work/Proj"));
		Files.createFile(dir.resolve("my work/Proj/marker.txt"));
		substitute("my work");
		assertEquals("A", Files.readString(dir.resolve("out\\build-drive.txt")));
		assertTrue(Files.exists(dir.resolve("A:/Proj/marker.txt")));
		noneMapped('B');
	}

	void noneMapped(char from) {
		// Covers the given letter through Z inclusive, so 'B' checks 25 letters.
		for (char ch = from; ch <= 'Z'; ch++) {
			assertFalse(mapped(ch), ch + ": is mapped");
		}
	}

	@Test
	void missingMarkerUnmapsEveryDriveTried() throws Exception {
		Files.createDirectories(dir.resolve("my work/Proj"));
		// Seeing Z, the last letter, unmapped in the output shows every drive was tried before
		// giving up.
		assertTrue(substitute("my work").contains("SUBST Z: /d"));
		assertFalse(Files.exists(dir.resolve("out\\build-drive.txt")));
		noneMapped('A');
	}

	@Test
	void unsubstituteRemovesTheDriveOnceThenFails() throws Exception {
		Files.createDirectories(dir.resolve("my work/Proj"));
		Files.createFile(dir.resolve("my work/Proj/marker.txt"));
		substitute("my work");
		assertTrue(mapped('A'));
		assertTrue(run("unsubstitute", "A", dir.resolve("out").toString()).contains("Unsubstitution successful for Drive A"));
		assertFalse(mapped('A'));
		// The link is already gone, so the same request now reports failure.
		assertTrue(run("unsubstitute", "A", dir.resolve("out").toString()).contains("Unsubstitution failed for Drive A"));
	}

	@Test
	void missingFolderIsRefusedOnEveryDriveAndOldResultRemoved() throws Exception {
		// A result left by an earlier run must be removed even when no drive gets mapped.
		Files.writeString(dir.resolve("out\\build-drive.txt"), "Q");
		String out = substitute("missing");
		assertFalse(Files.exists(dir.resolve("out\\build-drive.txt")));
		assertTrue(out.contains("SUBST Z:") && out.contains("We din't find any vacant drive to substitute"));
		noneMapped('A');
	}
}
