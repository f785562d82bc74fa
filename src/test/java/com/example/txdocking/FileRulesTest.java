/*
 * Checks key building, media types, name decoding, chunking and temp-file deletion without a
 * Spring context. CosUtils is created with new, so these calls run with no bound properties, and
 * the FileUtils methods used are static.
 */
package com.example.txdocking;

import com.example.exception.BusinessException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * key、名称、类型和本地文件分块、删除的规则
 */
class FileRulesTest {
    private final CosUtils cosUtils = new CosUtils();

    @Test
    void cosKeysSkipBlankFoldersAndMapCopies() {
        assertEquals("docs/img/a.pdf", cosUtils.generateCosKey("a.pdf", "docs", "", "img"));
        // A blank name adds nothing after the folders, so the key ends with a slash; null and
        // empty folders are skipped.
        assertEquals("docs/img/", cosUtils.generateCosKey(" ", "docs", null, "img"));
        // The duplicate name collapses into one source-to-target entry.
        assertEquals(Map.of("src/a.pdf", "dst/a.pdf"), cosUtils.generateCopyKey("src", "dst", List.of("a.pdf", "a.pdf")));
    }

    @Test
    void mediaTypeComesFromSuffix() {
        // Only the text after the last dot counts, and a string with no dot is taken whole as the
        // suffix.
        assertEquals("application/pdf", cosUtils.getMediaType("2026_report.v2.pdf"));
        assertEquals("image/png", cosUtils.getMediaType("png"));
        BusinessException refused = assertThrows(BusinessException.class, () -> cosUtils.getMediaType("tool.exe"));
        assertEquals(90001, refused.getCode());
    }

    @Test
    void fileNameIsDecodedLastUrlSegment() {
        assertEquals("a b.pdf", cosUtils.getFileName("https://host/docs/a%20b.pdf"));
    }

    @Test
    void chunksAreNumberedFromOneWithShorterLastPart() throws Exception {
        File file = File.createTempFile("chunk", ".bin");
        Files.write(file.toPath(), new byte[25]);
        Map<Integer, InputStream> parts = FileUtils.generateFileChunk(file, 10);
        // 25 bytes at 10 per chunk give 10, 10 and 5 bytes under keys 1, 2 and 3.
        assertEquals(List.of(1, 2, 3), List.copyOf(parts.keySet()));
        assertEquals(5, parts.get(3).available());
        assertThrows(NoSuchFileException.class, () -> FileUtils.generateFileChunk(new File(file.getPath() + ".missing"), 10));
        Files.write(file.toPath(), new byte[0]);
        assertTrue(FileUtils.generateFileChunk(file, 10).isEmpty());
        Files.delete(file.toPath());
    }

    @Test
    void batchDeleteRemovesFilesAndSkipsMissingOnes() throws Exception {
        File file = File.createTempFile("tmp", ".txt");
        // The missing file listed first must not stop the existing one from being deleted.
        FileUtils.batchDeleteTmpFile(List.of(new File(file.getPath() + ".missing"), file));
        assertFalse(file.exists());
    }
}
