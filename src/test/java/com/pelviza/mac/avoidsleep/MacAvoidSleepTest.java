package com.pelviza.mac.avoidsleep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the keep-awake check {@link MacAvoidSleep#main} against the native stand-in library
 * (stubs/avoidsleep, built here with gcc): it gets a token and releases it.
 */
class MacAvoidSleepTest {

	@TempDir
	Path tmp;

	@Test
	void mainTakesAndReleasesAToken() throws Exception {
		String javaHome = System.getProperty("java.home");
		Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + javaHome + "/include",
				"-I" + javaHome + "/include/linux", "-o", tmp.resolve("libAvoidSleep.so").toString(),
				"stubs/avoidsleep/avoidsleep.c").inheritIO().start();
		assertEquals(0, gcc.waitFor());

		// The class is not loaded here: its static block needs the library.
		String name = "com.pelviza.mac.avoidsleep.MacAvoidSleep";
		String url = getClass().getClassLoader().getResource(name.replace('.', '/') + ".class").toString();
		String classPath = url.startsWith("jar:file:") ? url.substring(9, url.indexOf('!'))
				: new File(new java.net.URI(url.substring(0, url.length() - name.length() - 6))).getPath();
		Process main = new ProcessBuilder(javaHome + "/bin/java", "-Djava.library.path=" + tmp,
				"-cp", classPath, name)
				.redirectInput(new File("/dev/null")).redirectErrorStream(true).start();
		String output = new String(main.getInputStream().readAllBytes());
		assertEquals(0, main.waitFor(), output);
		assertTrue(output.contains("Request succeed with ID 1"), output);
		assertTrue(output.contains("successfully released"), output);
	}
}
