/*
 * Builds a manifest through ManifestBuilder's fluent calls, checks where each attribute landed,
 * and round-trips it through write and read.
 */
package xyz.dranovio.jarvae;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

class ManifestBuilderTest {
	@Test
	void writesAndReadsMainAndEntryAttributes() throws IOException {
		Attributes.Name sealed = Attributes.Name.SEALED;
		// entry("a/") directs later put calls to section "a/", while the three-argument put
		// targets "b/" without switching. entry(null) returns to the main attributes, which is why
		// the title lands there.
		ManifestBuilder builder = new ManifestBuilder()
				.put(Attributes.Name.MANIFEST_VERSION, "1.0")
				.put(Attributes.Name.MAIN_CLASS, "a.Main")
				.entry("a/")
				.put("b/", sealed, "false")
				.put(sealed, "true")
				.entry(null)
				.put(Attributes.Name.IMPLEMENTATION_TITLE, "t");
		Manifest manifest = builder.build();
		assertEquals("t", manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_TITLE));
		assertEquals("true", manifest.getAttributes("a/").getValue(sealed));
		assertEquals("false", manifest.getAttributes("b/").getValue(sealed));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		builder.write(os);
		ManifestBuilder read = new ManifestBuilder();
		read.read(new ByteArrayInputStream(os.toByteArray()));
		// Writing and reading back must give a manifest equal to the built one, with all sections
		// kept.
		assertEquals(manifest, read.build());
	}
}
