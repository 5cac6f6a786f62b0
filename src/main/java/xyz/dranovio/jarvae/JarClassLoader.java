/*
 * Loads classes straight from the bytes of entries in one jar, optionally under a base directory
 * inside it. Each requested class name is mapped to an entry path, read through Jars.readAllBytes
 * and passed to defineClass. A list of names already defined makes a repeat request fall through
 * to the parent implementation.
 */
package xyz.dranovio.jarvae;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarClassLoader extends ClassLoader {
	private final String baseDir;
	private final JarFile jar;
	/**
	 * Names defined by this loader, checked before reading so that the same name is not defined
	 * twice here.
	 */
	private final List<String> loaded = new ArrayList<>();

	public JarClassLoader(ClassLoader parent, String baseDir, JarFile jar) {
		super(parent);
		Objects.requireNonNull(jar);
		this.baseDir = baseDir;
		this.jar = jar;
	}

	public JarClassLoader(ClassLoader parent, JarFile jar) {
		this(parent, null, jar);
	}

	public JarClassLoader(String baseDir, JarFile jar) {
		this(null, baseDir, jar);
	}

	public JarClassLoader(JarFile jar) {
		this(null, null, jar);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// jar entry names always use '/' as the directory separator
		final String path = (baseDir != null ? baseDir + '/' : "") + name.replace('.', '/') + ".class";

		if (!loaded.contains(name)) {
			final JarEntry entry = jar.getJarEntry(path);

			if (entry == null) {
				throw new ClassNotFoundException(
						"Jar entry at " + path + " for requested class " + name
								+ " was not found by " + getClass().getCanonicalName()
				);
			}

			byte[] bytes;

			try {
				bytes = Jars.readAllBytes(jar, entry);
			} catch (IOException e) {
				throw new ClassNotFoundException("Jar entry at " + path + " for requested class " + name + " could not be read", e);
			}

			loaded.add(name);
			return defineClass(name, bytes, 0, bytes.length);
		}

		return super.findClass(name);
	}
}
