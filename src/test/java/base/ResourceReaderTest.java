/*
 * Reads keyed values from bundled resource files: readInt falls back to its default for an absent
 * key, readString gives null, and the boolean argument changes how the texts decode. A missing
 * file fails in the constructor.
 */
package base;

import static org.junit.Assert.*;

import base.ui.ResourceReader;

import org.junit.Test;

public class ResourceReaderTest {
    @Test
    public void readsKeysAndFallsBackToDefaults() throws Exception {
        ResourceReader cfg = new ResourceReader("/cfg.d", false);
        assertEquals(5, cfg.readInt("STAGE", 1));
        assertEquals(-7, cfg.readInt("RSK1", 0));
        assertEquals(-1, cfg.readInt("NO_SUCH_KEY", -1));
        assertNull(cfg.readString("NO_SUCH_KEY"));
        ResourceReader texts = new ResourceReader("/t3.txt", true);
        assertTrue(texts.readInt("LEN_TEXT", 0) > 143);
        assertEquals("Русский", texts.readString("T140"));
        // With the flag false, the same key no longer reads as the expected text.
        assertNotEquals("Русский", new ResourceReader("/t3.txt", false).readString("T140"));
    }

    @Test(expected = Exception.class)
    public void missingFileThrows() throws Exception {
        // Opening the file already throws, so no read is needed.
        new ResourceReader("/t9.txt", true);
    }
}
