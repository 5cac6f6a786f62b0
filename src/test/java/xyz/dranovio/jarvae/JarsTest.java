/*
 * Exercises the Jars helpers against small jars written on the fly: entry lookup, reading as lines
 * or bytes, extraction to files, entry iteration order, raw jar streams and the zip file system.
 * Each test builds its jar in a fresh temporary directory through writeJar, which other tests in
 * the package also reuse.
 */
package xyz.dranovio.jarvae;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarsTest {
	private static final String TEXT = "one\ntwo\nthree\n";

	@TempDir
	Path dir;

	/**
	 * Writes a jar of the given name and content pairs, in that order; a null content makes a
	 * directory entry.
	 */
	static Path writeJar(Path path, Object... namesAndContents) throws IOException {
		try (JarOutputStream os = Jars.newOutputStream(path)) {
			// Arguments are consumed in pairs; an odd count makes namesAndContents[i + 1] throw
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				os.putNextEntry(new JarEntry((String) namesAndContents[i]));
				Object content = namesAndContents[i + 1];
				if (content != null) {
					// A String is stored as UTF-8. Anything else is cast to byte[], so another
					// type throws ClassCastException.
					os.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
				}
				os.closeEntry();
			}
		}
		return path;
	}

	private JarFile textJar() throws IOException {
		// The jar holds a directory entry, a file inside it and a root file, in that order. Each
		// call rewrites the same text.jar.
		return new JarFile(writeJar(dir.resolve("text.jar"), "docs/", null, "docs/a.txt", TEXT, "b.txt", "b").toFile());
	}

	@Test
	void containsFindsFileAndDirectoryEntries() throws IOException {
		try (JarFile jar = textJar()) {
			assertTrue(Jars.contains(jar, Paths.get("docs/a.txt")));
			// The path "docs" has no trailing slash, yet it must still match the directory entry
			// "docs/".
			assertTrue(Jars.contains(jar, Paths.get("docs")));
			assertFalse(Jars.contains(jar, Paths.get("docs/c.txt")));
		}
	}

	@Test
	void readsEntryAsLinesAndBytes() throws IOException {
		try (JarFile jar = textJar()) {
			JarEntry entry = jar.getJarEntry("docs/a.txt");
			List<String> expected = Arrays.asList("one", "two", "three");
			try (Stream<String> lines = Jars.lines(jar, entry)) {
				assertEquals(expected, lines.collect(Collectors.toList()));
			}
			assertEquals(expected, Jars.readAllLines(jar, entry));
			// The whole 14-byte text is expected back even though the last argument is 3.
			assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_8), Jars.readAllBytes(jar, entry, 3));
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	void extractsEntryToFile() throws IOException {
		try (JarFile jar = textJar()) {
			JarEntry entry = jar.getJarEntry("docs/a.txt");
			Path path = Jars.extract(jar, entry, dir.resolve("a.txt"));
			assertEquals(TEXT, new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
			File file = Jars.extract(jar, entry, dir.resolve("a2.txt").toFile());
			assertEquals(TEXT, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
	}

	@Test
	void walksEntriesInJarOrder() throws IOException {
		List<String> expected = Arrays.asList("docs/", "docs/a.txt", "b.txt");
		try (JarFile jar = textJar()) {
			List<String> names = new ArrayList<>();
			// Jars.entries, entriesList and forEach must all yield names in the order writeJar
			// stored them.
			for (JarEntry entry : Jars.entries(jar)) {
				names.add(entry.getName());
			}
			assertEquals(expected, names);
			assertEquals(expected, Jars.entriesList(jar).stream().map(JarEntry::getName).collect(Collectors.toList()));
			names.clear();
			Jars.forEach(jar, entry -> names.add(entry.getName()));
			assertEquals(expected, names);
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	void writesAndReadsJarStreams() throws IOException {
		Path path = writeJar(dir.resolve("streams.jar"), "x.txt", "x");
		try (JarInputStream is = Jars.newInputStream(path)) {
			assertEquals("x.txt", is.getNextJarEntry().getName());
			// read returns the single content byte 'x' as an int.
			assertEquals('x', is.read());
		}
		try (JarInputStream is = Jars.newInputStream(dir.toString(), "streams.jar")) {
			assertEquals("x.txt", is.getNextJarEntry().getName());
		}
		// An empty file name is expected to raise IllegalStateException, and an empty name array
		// IndexOutOfBoundsException.
		assertThrows(IllegalStateException.class, () -> Jars.newInputStream(dir.toString(), ""));
		assertThrows(IndexOutOfBoundsException.class, () -> Jars.newOutputStream(new String[0]));
	}

	@Test
	void createsAndReopensJarFileSystem() throws Exception {
		// Spaces in both the folder and the file name check that the jar is still located when its
		// path contains characters needing escaping.
		Path path = Files.createDirectory(dir.resolve("sp ace")).resolve("my jar.jar");
		// The zip file system's "create" option makes a new jar. Closing the file system writes it
		// to disk, which the second open without options relies on.
		try (FileSystem fs = Jars.getJarFileSystem(path, Collections.singletonMap("create", "true"))) {
			Files.write(fs.getPath("/a.txt"), TEXT.getBytes(StandardCharsets.UTF_8));
		}
		try (FileSystem fs = Jars.getJarFileSystem(path)) {
			assertEquals(TEXT, new String(Files.readAllBytes(fs.getPath("/a.txt")), StandardCharsets.UTF_8));
		}
	}
}
