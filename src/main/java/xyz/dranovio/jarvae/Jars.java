/*
 * Static helpers for reading and writing jar archives through JarFile, NIO paths and jar streams.
 * Readers take a JarFile and a JarEntry and return the entry's bytes or lines, stream its lines
 * lazily, or copy it to a file. Entry helpers expose the archive's enumeration as an Iterable, a
 * List or a callback. Factories open a JarInputStream or JarOutputStream over a file and leave
 * closing to the caller, and the string variants first join their parts with '/'. The class cannot
 * be instantiated.
 */
package xyz.dranovio.jarvae;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

public final class Jars {
	/**
	 * Chunk size in bytes used by the read and extract overloads that take no buffer size.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;

	private Jars() {
		// Thrown so that even reflective construction fails, since every member is static.
		throw new InstantiationError("Could not instantiate utility class " + getClass().getCanonicalName());
	}

	public static boolean contains(JarFile jar, Path path) {
		// Each entry name becomes a Path of the default file system compared with equals, so a
		// directory entry "a/b/" matches Paths.get("a/b"); the scan is linear and stops at the
		// first match.
		return jar.stream().anyMatch(entry -> Paths.get(entry.getName()).equals(path));
	}
	public static FileSystem getJarFileSystem(Path path, Map<String, String> env) throws IOException, URISyntaxException {
		Objects.requireNonNull(path);
		Objects.requireNonNull(env);
		// Gives a jar: URI wrapping the file URI, e.g. "jar:file:///x/y.jar". Opening a second file
		// system for the same URI while one is open throws FileSystemAlreadyExistsException.
		URI uri = new URI("jar:" + path.toUri());
		return FileSystems.newFileSystem(uri, env);
	}

	public static FileSystem getJarFileSystem(Path path) throws IOException, URISyntaxException {
		return getJarFileSystem(path, Collections.emptyMap());
	}

	public static Stream<String> lines(JarFile jar, JarEntry entry) throws IOException {
		Objects.requireNonNull(jar);
		Objects.requireNonNull(entry);
		// The input stream is not closed here; the returned stream owns it, so callers should
		// close that stream, for example with try-with-resources.
		InputStream is = jar.getInputStream(entry);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		// the reader stays open until the returned stream is closed
		return reader.lines().onClose(() -> {
			try {
				reader.close();
			} catch (IOException e) {
				// Stream close handlers cannot throw checked exceptions, so a close failure is
				// rethrown unchecked.
				throw new UncheckedIOException(e);
			}
		});
	}

	public static List<String> readAllLines(JarFile jar, JarEntry entry) throws IOException {
		Objects.requireNonNull(jar);
		Objects.requireNonNull(entry);
		final List<String> list = new ArrayList<>();
		// Lines are collected while the reader reports ready, and leaving the block closes the
		// entry's stream even if reading throws.
		try (InputStream is = jar.getInputStream(entry)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			while (reader.ready()) {
				list.add(reader.readLine());
			}
			return list;
		}
	}

	public static byte[] readAllBytes(JarFile jar, JarEntry entry, int bufferSize) throws IOException {
		Objects.requireNonNull(jar);
		Objects.requireNonNull(entry);
		try (InputStream is = jar.getInputStream(entry)) {
			try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
				// The entry is copied in chunks of bufferSize bytes until read returns -1, and an
				// empty entry yields an empty array.
				final byte[] buffer = new byte[bufferSize];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				os.flush();
				return os.toByteArray();
			}
		}
	}

	public static byte[] readAllBytes(JarFile jar, JarEntry entry) throws IOException {
		return readAllBytes(jar, entry, DEFAULT_BUFFER_SIZE);
	}

	@Deprecated
	public static File extract(JarFile jar, JarEntry entry, File file, int bufferSize) throws IOException {
		Objects.requireNonNull(jar);
		Objects.requireNonNull(entry);
		Objects.requireNonNull(file);
		// FileOutputStream creates or truncates the file before the entry is opened, so if
		// getInputStream fails, an empty file is left behind.
		try (FileOutputStream os = new FileOutputStream(file)) {
			try (InputStream is = jar.getInputStream(entry)) {

				final byte[] buffer = new byte[bufferSize];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}

			}
		}
		return file;
	}

	@Deprecated
	public static File extract(JarFile jar, JarEntry entry, File file) throws IOException {
		return extract(jar, entry, file, DEFAULT_BUFFER_SIZE);
	}

	@Deprecated
	public static File extract(JarFile jar, JarEntry entry, String s, int bufferSize) throws IOException {
		return extract(jar, entry, new File(s), bufferSize);
	}

	@Deprecated
	public static File extract(JarFile jar, JarEntry entry, String s) throws IOException {
		return extract(jar, entry, s, DEFAULT_BUFFER_SIZE);
	}

	public static Path extract(JarFile jar, JarEntry entry, Path path, int bufferSize) throws IOException {
		Objects.requireNonNull(jar);
		Objects.requireNonNull(entry);
		Objects.requireNonNull(path);
		// Files.newOutputStream with no options creates or truncates the target, and as above the
		// target is opened before the entry.
		try (OutputStream os = Files.newOutputStream(path)) {
			try (InputStream is = jar.getInputStream(entry)) {

				final byte[] buffer = new byte[bufferSize];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}

			}
		}
		return path;
	}

	public static Path extract(JarFile jar, JarEntry entry, Path path) throws IOException {
		return extract(jar, entry, path, DEFAULT_BUFFER_SIZE);
	}

	public static Iterable<JarEntry> entries(JarFile jar) {
		// The Iterable wraps a single enumeration, so only the first iteration sees the entries;
		// later iterators find it already exhausted.
		return new JarEntries(jar.entries());
	}

	public static List<JarEntry> entriesList(JarFile jar) {
		Objects.requireNonNull(jar);
		List<JarEntry> list = new ArrayList<>();
		Enumeration<JarEntry> entries = jar.entries();
		// Every entry is copied eagerly in enumeration order, so the list can be traversed more
		// than once.
		while (entries.hasMoreElements())
			list.add(entries.nextElement());
		return list;
	}

	public static void forEach(JarFile jar, Consumer<JarEntry> consumer) {
		Objects.requireNonNull(jar);
		Objects.requireNonNull(consumer);
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements())
			consumer.accept(entries.nextElement());
	}

	@Deprecated
	public static JarInputStream newInputStream(String... strings) throws IOException {
		// The parts are joined with '/' before opening; concatStringPath sets the rules for them.
		return new JarInputStream(new FileInputStream(concatStringPath(strings)));
	}

	@Deprecated
	public static JarInputStream newInputStream(File file) throws IOException {
		Objects.requireNonNull(file);
		return new JarInputStream(new FileInputStream(file));
	}

	/**
	 * The caller owns the returned stream and must close it, which also closes the file stream
	 * beneath it.
	 */
	public static JarInputStream newInputStream(Path path) throws IOException {
		Objects.requireNonNull(path);
		return new JarInputStream(Files.newInputStream(path));
	}

	@Deprecated
	public static JarOutputStream newOutputStream(String... strings) throws IOException {
		return new JarOutputStream(new FileOutputStream(concatStringPath(strings)));
	}

	@Deprecated
	public static JarOutputStream newOutputStream(File file) throws IOException {
		Objects.requireNonNull(file);
		return new JarOutputStream(new FileOutputStream(file));
	}

	public static JarOutputStream newOutputStream(Path path) throws IOException {
		Objects.requireNonNull(path);
		return new JarOutputStream(Files.newOutputStream(path));
	}

	/**
	 * Adapts an Enumeration to Iterable; every iterator it returns shares the same enumeration
	 * position.
	 */
	private final static class JarEntries implements Iterable<JarEntry> {
		private final Enumeration<JarEntry> entries;

		private JarEntries(Enumeration<JarEntry> entries) {
			this.entries = entries;
		}

		@Override
		public Iterator<JarEntry> iterator() {
			return new Iterator<JarEntry>() {
				@Override
				public boolean hasNext() {
					return entries.hasMoreElements();
				}

				@Override
				public JarEntry next() {
					return entries.nextElement();
				}
			};
		}
	}

	@Deprecated
	private static String concatStringPath(String... strings) {
		// No parts throws IndexOutOfBoundsException, one part is returned as it is, and more parts
		// are joined, e.g. "a","b","c" becomes "a/b/c"; every part must be non-null and non-empty.
		if (strings.length == 0) {
			throw new IndexOutOfBoundsException("Must pass one or more strings");
		}
		else if (strings.length == 1) {
			return notNullOrEmpty(strings[0]);
		}
		else {
			final StringBuilder sb = new StringBuilder();
			for (String string : strings) {
				sb.append(notNullOrEmpty(string)).append('/');
			}
			// drop the separator after the last part
			sb.setLength(sb.length() - 1);
			return sb.toString();
		}
	}

	@Deprecated
	private static String notNullOrEmpty(String value) {
		// Null fails with NullPointerException and an empty string with IllegalStateException.
		Objects.requireNonNull(value);
		if (value.isEmpty()) {
			throw new IllegalStateException("String should not be empty");
		}
		return value;
	}
}
