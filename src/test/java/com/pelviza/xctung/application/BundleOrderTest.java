package com.pelviza.xctung.application;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Checks the parts' manifests for the order the framework starts and stops the plug-ins in: it
 * stops them in the reverse order of their requirements, so the network UI plug-in, whose stop
 * goes through the main plug-in, must be out of every requirement path of the main plug-in.
 */
class BundleOrderTest {

	@Test
	void networkUiIsStoppedBeforeTheMainPlugin() throws Exception {
		Map<String, Set<String>> requires = new HashMap<>();
		Pattern name = Pattern.compile("(?m)^Bundle-SymbolicName: *([^;\\s]+)");
		Pattern required = Pattern.compile("(com\\.pelviza\\.[\\w.]+);");
		for (File part : new File(".").listFiles((dir, n) -> n.matches("0\\d\\d_.*"))) {
			// Manifest continuation lines are joined first.
			String manifest = Files.readString(new File(part, "META-INF/MANIFEST.MF").toPath()).replaceAll("\r?\n ", "");
			Matcher m = name.matcher(manifest);
			m.find();
			Set<String> set = new HashSet<>();
			Matcher r = required.matcher(manifest.replaceAll("(?s).*Require-Bundle:|\n[A-Z][\\w-]*:.*", ""));
			while (r.find())
				set.add(r.group(1));
			requires.put(m.group(1), set);
		}
		Set<String> reached = new HashSet<>();
		Deque<String> open = new ArrayDeque<>(Set.of("com.pelviza.xctung"));
		while (!open.isEmpty())
			for (String next : requires.getOrDefault(open.pop(), Set.of()))
				if (reached.add(next))
					open.push(next);
		assertFalse(reached.contains("com.pelviza.xctung.network.ui"), "the main plug-in requires the network UI");
	}
}
