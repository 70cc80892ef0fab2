package com.example.demomoocpppk_courses.utils;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class SignerUtils {

    @Autowired
    private CertificateRepository certificateRepository;

    @Value("${app.signing.api.url}")
    private String signingApiUrl;

    @Value("${app.certificate.dir}")
    private String certificateDir;

    /**
     * A default RestTemplate has no timeouts, and a 4xx or 5xx answer throws instead of returning.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * First signature: on success the certificate moves to is_active 3, where the second run finds it
     */
    public String esign_pertama(String filename, String nik, String passphrase) throws IOException {
        return sign(filename, nik, passphrase, 3);
    }

    /**
     * Second signature: on success the certificate is done, is_active 1
     */
    public String esign_kedua(String filename, String nik, String passphrase) throws IOException {
        return sign(filename, nik, passphrase, 1);
    }

    /**
     * Signs the certificate's PDF in place and returns its path. Several rows with the filename
     * fail the lookup with a non-unique result, and a missing PDF throws FileNotFoundException:
     * AutoSigningService handles both. An error answer of the signing server throws, leaving the
     * row and its file as they were.
     */
    private String sign(String filename, String nik, String passphrase, int nextStatus) throws IOException {
        // The row is looked up before the file is read, so an unknown filename throws without
        // touching the disk.
        Certificate cert = certificateRepository.findByFilename(filename)
                .orElseThrow(() -> new IllegalStateException("Certificate not found: " + filename));
        File file = new File(certificateDir, filename);
        byte[] pdf;
        // The whole PDF is held in memory, and Base64 makes it about a third larger again in the
        // request.
        try (FileInputStream in = new FileInputStream(file)) {
            pdf = in.readAllBytes();
        }
        // Map.of rejects null values, so a null nik or passphrase throws NullPointerException
        // here.
        Map<String, Object> request = Map.of(
                "nik", nik,
                "passphrase", passphrase,
                "file", List.of(Base64.getEncoder().encodeToString(pdf)));
        Map<?, ?> answer = restTemplate.postForObject(signingApiUrl + "/api/v2/sign/pdf", request, Map.class);
        // One PDF is sent, so only the first entry of the answer's file list is used.
        String signed = (String) ((List<?>) answer.get("file")).get(0);
        // The file is overwritten before the new status is saved, so if the save fails the PDF is
        // signed but the row keeps its old stage.
        Files.write(file.toPath(), Base64.getDecoder().decode(signed));
        cert.setIsActive(nextStatus);
        certificateRepository.save(cert);
        return file.getPath();
    }
}
