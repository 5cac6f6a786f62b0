/*
 * Fluent wrapper that fills a Manifest's main attributes or named sections, chosen by the last
 * entry call, and hands back that same Manifest from build.
 */
package xyz.dranovio.jarvae;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestBuilder {
	private final Manifest manifest;
	/**
	 * Section that put writes to; null selects the main attributes.
	 */
	private String currentEntry = null;

	public ManifestBuilder(Manifest manifest) {
		Objects.requireNonNull(manifest);
		this.manifest = manifest;
	}

	public ManifestBuilder() {
		this(new Manifest());
	}

	public ManifestBuilder entry(String entry) {
		this.currentEntry = entry;
		return this;
	}

	public ManifestBuilder put(Object name, Object value) {
		// A named section is created on first use; Attributes casts the name to Attributes.Name
		// and the value to String, so other types throw ClassCastException.
		Attributes attributes = currentEntry == null ? manifest.getMainAttributes() : manifest.getEntries().computeIfAbsent(currentEntry, key -> new Attributes());
		attributes.put(name, value);
		return this;
	}

	public ManifestBuilder put(String entry, Object name, Object value) {
		// Writes to the given section whatever currentEntry holds, and leaves currentEntry
		// unchanged.
		manifest.getEntries().computeIfAbsent(entry, key -> new Attributes()).put(name, value);
		return this;
	}

	public Manifest build() {
		return manifest;
	}

	public void write(OutputStream os) throws IOException {
		manifest.write(os);
	}

	public void read(InputStream is) throws IOException {
		manifest.read(is);
	}
}
