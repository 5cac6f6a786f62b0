/*
 * Compiles a small class at test time, packs its bytes into a jar twice (at the root and under
 * "classes/"), and checks that JarClassLoader defines and runs it from either place. It also
 * checks how a missing class is reported, then corrupts the compressed data of one entry to check
 * how read failures surface.
 */
package xyz.dranovio.jarvae;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import java.util.jar.JarFile;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarClassLoaderTest {
	@TempDir
	Path dir;

	@Test
	void loadsClassFromJarRootAndBaseFolder() throws Exception {
		Path source = dir.resolve("Hello.java");
		Files.write(source, ("package p; public class Hello implements java.util.function.Supplier<String> {"
				+ " public String get() { return \"hello\"; } }").getBytes(StandardCharsets.UTF_8));
		// Compiling with release 8 keeps the class file readable by any Java 8 or later runtime; a
		// return value of 0 means the compiler succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"--release", "8", "-d", dir.toString(), source.toString()));
		byte[] bytes = Files.readAllBytes(dir.resolve("p/Hello.class"));
		Path path = JarsTest.writeJar(dir.resolve("classes.jar"), "p/Hello.class", bytes, "classes/p/Hello.class", bytes);

		try (JarFile jar = new JarFile(path.toFile())) {
			// The first loader reads names from the jar root, the second under the "classes"
			// folder, so both jar copies of the same bytes are exercised.
			for (JarClassLoader loader : new JarClassLoader[] { new JarClassLoader(jar), new JarClassLoader("classes", jar) }) {
				Class<?> type = loader.loadClass("p.Hello");
				// The class must be defined by this loader itself, not found through a parent
				// loader.
				assertSame(loader, type.getClassLoader());
				assertEquals("hello", ((Supplier<?>) type.getDeclaredConstructor().newInstance()).get());
			}
			ClassNotFoundException e = assertThrows(ClassNotFoundException.class,
					() -> new JarClassLoader("classes", jar).loadClass("p.Missing"));
			// The message must carry the full entry path, including the base folder prefix.
			assertTrue(e.getMessage().contains("classes/p/Missing.class"), e.getMessage());
		}

		// A damaged entry: an invalid deflate block type where its data starts.
		Path broken = JarsTest.writeJar(dir.resolve("broken.jar"), "p/Hello.class", bytes);
		byte[] file = Files.readAllBytes(broken);
		int name = new String(file, StandardCharsets.ISO_8859_1).indexOf("p/Hello.class");
		// The first match of the name is in the local file header, whose two bytes before the name
		// are the little-endian extra-field length. Name offset plus name length plus that length
		// therefore lands on the first byte of the compressed data.
		file[name + "p/Hello.class".length() + (file[name - 2] & 0xff) + ((file[name - 1] & 0xff) << 8)] = (byte) 0xff;
		Files.write(broken, file);
		try (JarFile jar = new JarFile(broken.toFile())) {
			JarClassLoader loader = new JarClassLoader(jar);
			// The load is tried twice so the second attempt is checked to fail the same way, with
			// an IOException cause.
			for (int i = 0; i < 2; i++) {
				ClassNotFoundException e = assertThrows(ClassNotFoundException.class, () -> loader.loadClass("p.Hello"));
				assertTrue(e.getCause() instanceof IOException, String.valueOf(e.getCause()));
			}
		}
	}
}
