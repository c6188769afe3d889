/*
 * Gathers every elementId from the main Application.e4xmi and from each numbered part's
 * fragment.e4xmi. It then checks that every public constant in UIElementsIDs, except the ids in
 * NOT_IN_MODEL, is among them, and so is every quoted command, command parameter or perspective id
 * found in the main Java sources. All misses are collected, so one failure lists them all.
 */
package com.pelviza.xctung.application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xctung.ui.util.UIElementsIDs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks that the application model (003's Application.e4xmi and the parts' fragments) holds
 * every element the code looks up by id.
 */
class ApplicationModelTest {

	// Ids of elements made at run time (console and network parts) or given by the platform.
	private static final Set<String> NOT_IN_MODEL = Set.of(UIElementsIDs.VIEW_XBEE_CONSOLE,
			UIElementsIDs.VIEW_XBEE_NETWORK, UIElementsIDs.VIEW_PROGRESS);

	@Test
	void everyIdTheCodeNamesIsInTheModel() throws Exception {
		Set<String> ids = modelIds();
		List<String> missing = new ArrayList<>();
		for (Field field : UIElementsIDs.class.getFields()) {
			// get(null) reads a static field, so every public field of UIElementsIDs is expected
			// to be a static String.
			String id = (String) field.get(null);
			if (!NOT_IN_MODEL.contains(id) && !ids.contains(id))
				missing.add(field.getName() + " = " + id);
		}
		// The commands and perspectives the code runs by id.
		Pattern literal = Pattern.compile("\"(com\\.pelviza\\.xctung\\.(?:[a-z0-9.]*\\.)?(?:commands|commandParameters|perspectives)\\.\\w+)\"");
		// Paths are resolved from the working directory, so the test has to run from the folder
		// that holds the numbered part folders.
		try (Stream<Path> files = Files.walk(Path.of("."))) {
			// The "/src/main/java/" match uses forward slashes, so only main sources are scanned
			// and test sources are left out.
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java") && f.toString().contains("/src/main/java/"))::iterator) {
				Matcher m = literal.matcher(Files.readString(file));
				while (m.find())
					if (!ids.contains(m.group(1)))
						missing.add(file.getFileName() + ": " + m.group(1));
			}
		}
		assertTrue(missing.isEmpty(), "not in the application model: " + missing);
	}

	private static Set<String> modelIds() throws Exception {
		Set<String> ids = new HashSet<>();
		List<File> models = new ArrayList<>(List.of(new File("003_xctung/Application.e4xmi")));
		// Part folders are named 0, two digits and an underscore, as in 003_xctung; a part without
		// a fragment.e4xmi is skipped.
		for (File part : new File(".").listFiles((dir, name) -> name.matches("0\\d\\d_.*")))
			if (new File(part, "fragment.e4xmi").isFile())
				models.add(new File(part, "fragment.e4xmi"));
		for (File model : models) {
			// The "*" tag name returns every element in document order, so ids are read from any
			// depth of the model.
			NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(model).getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				ids.add(element.getAttribute("elementId"));
			}
		}
		return ids;
	}
}
