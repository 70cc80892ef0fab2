/*
 * Integration tests that start the whole application on a random port, seed the certificate table
 * through JDBC and put PDF files in a temporary directory. Each test then runs auto-signing,
 * either through the HTTP endpoint or by calling the service directly, and checks the rows, the
 * file contents and the result map. Each test starts from an empty table, but all tests in the
 * class share the temporary directory because it is static. The expectations cover the stage flow
 * 4 to 3 to 1, ordering by age, the limit, input checks, duplicate filenames and failures.
 */
package com.example.demomoocpppk_courses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demomoocpppk_courses.services.signer.AutoSigningService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs against the PostgreSQL and the signing stand-in that stubs/start.sh starts.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AutoSigningTest {

    // The pair stubs/start.sh starts the signing stand-in with
    static final String NIK = "3201010101010001";
    static final String PASSPHRASE = "rahasia-uji";

    /**
     * Static, so it exists before the Spring context starts and can feed the property registered
     * below.
     */
    @TempDir
    static Path certificateDir;

    @DynamicPropertySource
    static void certificateDir(DynamicPropertyRegistry registry) {
        // Points app.certificate.dir at the temporary directory, so SignerUtils reads and writes
        // the PDFs there.
        registry.add("app.certificate.dir", certificateDir::toString);
    }

    @Autowired
    TestRestTemplate http;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    AutoSigningService autoSigningService;

    @BeforeEach
    void clearTable() {
        // A leftover row would be picked up by a status query, so each test clears the table.
        // Files in the shared directory are not removed, which is why each test uses its own
        // filenames.
        jdbc.update("DELETE FROM certificate");
    }

    int row(String filename, int status, int minutesAgo) {
        // created_at is set minutesAgo minutes before now, so a larger value means an older row,
        // and RETURNING id gives back the generated key.
        return jdbc.queryForObject("INSERT INTO certificate (filename, nip, is_active, created_at) "
                + "VALUES (?, '198001012005011001', ?, now() - make_interval(mins => ?)) RETURNING id",
                Integer.class, filename, status, minutesAgo);
    }

    int rowWithPdf(String filename, int status, int minutesAgo) throws Exception {
        // A short text with a PDF header is enough here, because the tests compare the file's text
        // before and after signing.
        Files.writeString(certificateDir.resolve(filename), "%PDF-1.4 " + filename + "\n%%EOF\n");
        return row(filename, status, minutesAgo);
    }

    Map<String, Object> row(int id) {
        return jdbc.queryForMap("SELECT filename, url_filename, is_active FROM certificate WHERE id = ?", id);
    }

    String pdf(String filename) throws Exception {
        return Files.readString(certificateDir.resolve(filename));
    }

    Map<String, Object> run(int status, String nik, String passphrase) throws Exception {
        // Runs without a bearer token or a limit, and blocks on the future so the assertions see
        // the finished batch.
        return autoSigningService.executeAutoSigning(null, status, nik, passphrase, null).get();
    }

    @Test
    void endpointSignsTheOldestRowsUpToTheLimit() throws Exception {
        // Ages of 30, 20 and 10 minutes make a the oldest and c the newest. With limit=2, only a
        // and b are expected to be signed, and c's file must stay unchanged.
        int a = rowWithPdf("a.pdf", 4, 30);
        int b = rowWithPdf("b.pdf", 4, 20);
        int c = rowWithPdf("c.pdf", 4, 10);
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth("token-of-the-operator-0123456789");
        Map<?, ?> result = http.postForObject("/auto-signing/execute?status=4&nik={nik}&passphrase={p}&limit=2",
                new HttpEntity<>(headers), Map.class, NIK, PASSPHRASE);

        assertEquals(2, result.get("certificates_signed"));
        assertEquals(List.of("a.pdf", "b.pdf"), result.get("signed_files"));
        assertEquals(3, row(a).get("is_active"));
        assertEquals(3, row(b).get("is_active"));
        assertEquals(4, row(c).get("is_active"));
        // The signed file must carry the appended line that names the NIK and a SHA-256 hash.
        assertTrue(pdf("a.pdf").contains("%ESIGN nik=" + NIK + " sha256="));
        assertEquals("%PDF-1.4 c.pdf\n%%EOF\n", pdf("c.pdf"));
    }

    @Test
    void secondSignatureFinishesTheRow() throws Exception {
        int id = rowWithPdf("second.pdf", 3, 0);
        Map<String, Object> result = run(3, NIK, PASSPHRASE);

        assertEquals(List.of("second.pdf"), result.get("signed_files"));
        assertEquals(1, row(id).get("is_active"));
        assertTrue(pdf("second.pdf").contains("%ESIGN"));
    }

    @Test
    void missingNikOrBlankPassphraseIsRefused() throws Exception {
        int id = rowWithPdf("waiting.pdf", 4, 0);

        Map<String, Object> noNik = run(4, null, PASSPHRASE);
        assertEquals(false, noNik.get("success"));
        assertEquals("NIK is required", noNik.get("error"));
        // A passphrase of only spaces counts as missing, just like a null NIK, and in both cases
        // the row must stay at stage 4.
        Map<String, Object> blankPassphrase = run(4, NIK, "  ");
        assertEquals(false, blankPassphrase.get("success"));
        assertEquals("Passphrase is required", blankPassphrase.get("error"));
        assertEquals(4, row(id).get("is_active"));
    }

    @Test
    void missingPdfDeactivatesItsRowAndTheBatchGoesOn() throws Exception {
        // This row has no file and is the older of the two. Its failure sets it to 0 but must not
        // stop present.pdf from being signed.
        int missing = row("missing.pdf", 4, 10);
        int present = rowWithPdf("present.pdf", 4, 0);
        Map<String, Object> result = run(4, NIK, PASSPHRASE);

        assertEquals(List.of("missing.pdf"), result.get("failed_files"));
        assertEquals(0, row(missing).get("is_active"));
        assertEquals(3, row(present).get("is_active"));
    }

    @Test
    void duplicateFilenamesRenameTheHigherIdAndSignTheLowest() throws Exception {
        int lower = rowWithPdf("shared.pdf", 4, 10);
        // Two rows with the same filename make the lookup by filename non-unique, and only the
        // lower id has a file. The test expects the higher id to be renamed with a -duplicate
        // suffix and the lower one to be signed.
        int higher = row("shared.pdf", 4, 0);
        Map<String, Object> result = run(4, NIK, PASSPHRASE);

        assertEquals("shared.pdf-duplicate", row(higher).get("filename"));
        assertEquals("duplicate", row(higher).get("url_filename"));
        assertEquals(3, row(lower).get("is_active"));
        assertTrue(pdf("shared.pdf").contains("%ESIGN"));
        assertEquals(List.of("shared.pdf"), result.get("signed_files"));
    }

    @Test
    void wrongPassphraseLeavesRowAndFileAsTheyWere() throws Exception {
        int id = rowWithPdf("refused.pdf", 4, 0);
        // The server answers a wrong passphrase with an error status, so the row must keep stage 4
        // and the file its original bytes.
        Map<String, Object> result = run(4, NIK, "not-the-passphrase");

        assertEquals(List.of("refused.pdf"), result.get("failed_files"));
        assertEquals(4, row(id).get("is_active"));
        assertEquals("%PDF-1.4 refused.pdf\n%%EOF\n", pdf("refused.pdf"));
    }

    @Test
    void noRowAtTheStatusIsAFailure() throws Exception {
        // The table is empty after clearTable, so the batch must report an error instead of an
        // empty success.
        Map<String, Object> result = run(4, NIK, PASSPHRASE);

        assertEquals(false, result.get("success"));
        assertEquals("No certificates found with status: 4", result.get("error"));
    }
}
