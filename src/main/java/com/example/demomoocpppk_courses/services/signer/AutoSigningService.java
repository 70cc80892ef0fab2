/*
 * Runs one batch of e-signing for certificates of a given status: it validates the signer's NIK
 * and passphrase, loads the batch through CertificateService, and calls SignerUtils.esign_kedua
 * for status 3 or esign_pertama for status 4 on each certificate's filename. Per-certificate
 * failures are sorted by cause: missing files and null-related errors set the row's is_active to
 * 0, while a duplicate-filename error renames the later rows sharing the name and retries the
 * earliest one. Progress is appended to one fixed log file through a method synchronized on the
 * service. Counts, file lists, duration and log path come back in a map wrapped in an already
 * completed future.
 */
package com.example.demomoocpppk_courses.services.signer;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;
import com.example.demomoocpppk_courses.services.certificate.CertificateService;
import com.example.demomoocpppk_courses.utils.SignerUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.persistence.NonUniqueResultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AutoSigningService {
    
    private static final Logger logger = LoggerFactory.getLogger(AutoSigningService.class);
    /**
     * Divider written around the START and END headers so each run's block stands out in the
     * shared log file.
     */
    private static final String SEPARATOR = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
    
    @Autowired
    private SignerUtils signerUtils;
    
    @Autowired
    private CertificateService certificateService;
    
    /**
     * Used directly for the duplicate-filename lookup and renames, while certificateService loads
     * the batch and saves is_active changes.
     */
    @Autowired
    private CertificateRepository certificateRepository;
    
    // API URL for signing service
    @Value("${app.signing.api.url:http://203.0.113.10:8503}")
    private String signingApiUrl;
    
    /**
     * SimpleDateFormat is not thread-safe, so each thread of this singleton service formats
     * timestamps with its own dateFormat instance.
     */
    private ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * Execute automatic signing process
     * Uses SignerUtils.esign_kedua() and esign_pertama() directly
     * 
     * @param bearerToken Bearer token (only written to the log, masked)
     * @param status Certificate status (3 = esign_kedua, 4 = esign_pertama)
     * @param nik National ID Number for signer
     * @param passphrase Passphrase for signer
     * @param limit Limit number of certificates to process
     * @return Response containing processing results
     */
    @Async
    public CompletableFuture<Map<String, Object>> executeAutoSigning(
            String bearerToken,
            int status,
            String nik,
            String passphrase,
            Integer limit) {
        
        // Taken before any logging, so the reported duration includes validation and every log
        // write.
        long startTime = System.currentTimeMillis();
        // One mutable map serves every exit path: the early returns hand it to completedFuture
        // before the finally block runs, and because the future holds this same map object, the
        // duration_seconds, timestamp and log_file entries added in finally still appear in the
        // result.
        Map<String, Object> response = new HashMap<>();
        // Every run writes to the same fixed path, so concurrent runs share one file; logToFile
        // being synchronized keeps each line whole, though lines from two runs can interleave.
        String logFile = getLogFilePath();
        
        try {
            logToFile(logFile, "");
            logToFile(logFile, SEPARATOR);
            // logToFile prefixes its own timestamp as well, so this header line carries the time
            // twice.
            logToFile(logFile, "[" + dateFormat.get().format(new Date()) + "] [REQUEST START]");
            logToFile(logFile, SEPARATOR);
            logToFile(logFile, "Status: " + status);
            // The NIK is never written, not even partly, and the passphrase is not logged at all.
            logToFile(logFile, "NIK: [MASKED]");
            // A token shorter than 20 characters is replaced entirely; see maskToken for how
            // longer ones are cut.
            logToFile(logFile, "Token: " + (bearerToken != null ? maskToken(bearerToken) : "[NOT PROVIDED]"));
            // Null, zero and negative limits all log as unlimited, but the raw value is passed on
            // unchanged to the lookup.
            logToFile(logFile, "Limit: " + (limit != null && limit > 0 ? limit : "unlimited"));
            
            logger.info("Starting automatic signing - Status: {}", status);
            
            // Validate required parameters
            if (nik == null || nik.trim().isEmpty()) {
                // trim makes whitespace-only values fail too; the check runs before any database
                // access, so a rejected request touches no certificate.
                String error = "NIK is required";
                logToFile(logFile, "[ERROR] " + error);
                logger.error(error);
                response.put("success", false);
                response.put("error", error);
                return CompletableFuture.completedFuture(response);
            }
            
            // Checked only after the NIK, so a request missing both reports just the NIK error.
            if (passphrase == null || passphrase.trim().isEmpty()) {
                String error = "Passphrase is required";
                logToFile(logFile, "[ERROR] " + error);
                logger.error(error);
                response.put("success", false);
                response.put("error", error);
                return CompletableFuture.completedFuture(response);
            }
            
            logToFile(logFile, "[INFO] All parameters validated");
            
            // Call SignerUtils methods directly based on status
            logToFile(logFile, "[INFO] Starting signing process with SignerUtils");
            logToFile(logFile, "[INFO] Status: " + status + " (3=esign_kedua, 4=esign_pertama)");
            
            // The size of this list later becomes certificates_processed, and it includes rows
            // skipped as already-signed duplicates, so processed can exceed signed plus failed.
            List<Certificate> certificatesToSign = certificateService.findByStatusWithLimit(status, limit);
            
            // A null or empty result is reported as a failure with certificates_processed 0, not
            // as an empty success.
            if (certificatesToSign != null && !certificatesToSign.isEmpty()) {
                logToFile(logFile, "[INFO] Found " + certificatesToSign.size() + " certificates to sign");
                
                // Per-run tallies; a row passed over by the skip check, or one whose duplicate
                // lookup comes back empty, lands in neither count.
                int successCount = 0;
                int failureCount = 0;
                List<String> signedFiles = new ArrayList<>();
                List<String> failedFiles = new ArrayList<>();
                
                // Wraps the whole loop so anything escaping the per-certificate handlers ends the
                // batch here with success false, instead of reaching the outer catch.
                try {
                  
                    for (Certificate cert : certificatesToSign) {
                        // The batch's rows are not reloaded, so a row of a duplicate filename
                        // handled earlier in this batch still holds that filename. Its file is
                        // already signed and is not signed a second time.
                        if (signedFiles.contains(cert.getFilename())) {
                            continue;
                        }
                        logToFile(logFile, "");
                        logToFile(logFile, "[INFO] Processing certificate: " + cert.getFilename());
                        logToFile(logFile, "[INFO] NIP: " + cert.getNip());
                        
                        try {
                       
                            
                            // Determine which signing method to call based on status
                            if (status == 3) {
                                logToFile(logFile, "[INFO] Executing esign_kedua (second signature)...");
                                // SignerUtils gets only the filename plus the signer's NIK and
                                // passphrase; anything it throws is sorted by the catch blocks
                                // below.
                                signerUtils.esign_kedua(cert.getFilename(), nik, passphrase);
                                logToFile(logFile, "[SUCCESS] esign_kedua completed");
                               
                            }

                             // Two separate ifs, but an int status can match only one of them, so
                             // each certificate goes through one signer call.
                             if (status == 4) {
                                logToFile(logFile, "[INFO] Executing esign_pertama (first signature)...");
                                signerUtils.esign_pertama(cert.getFilename(), nik, passphrase);
                                logToFile(logFile, "[SUCCESS] esign_pertama completed");
                               
                            }
                          
                            // The filename is recorded only after the signer call returns, so the
                            // skip check at the top of the loop only ever matches files that were
                            // signed.
                            signedFiles.add(cert.getFilename());
                            successCount++;
                            logToFile(logFile, "[SUCCESS] Certificate signed successfully");
  
                        } catch (FileNotFoundException fnfException) {
                            // Handle FileNotFoundException specifically (file tidak ditemukan, skip tapi lanjutkan)
                            failureCount++;
                            failedFiles.add(cert.getFilename());
                            String errorMsg = "File not found: " + fnfException.getMessage();
                            logToFile(logFile, "[ERROR] " + errorMsg);
                           
                            
                            // Update is_active menjadi 0 langsung sebelum lanjut ke data berikutnya
                            logToFile(logFile, "[ACTION] Setting is_active = 0 for certificate ID: " + cert.getId());
                            // The save sits in its own try, so a failed update is logged and the
                            // loop still moves on; the repository's findByStatusWithLimit matches
                            // is_active against the status, so a row set to 0 no longer matches
                            // status 3 or 4 there.
                            try {
                                cert.setIsActive(0);
                                certificateService.save(cert);
                                logToFile(logFile, "[SUCCESS] Updated is_active = 0 for certificate: " + cert.getFilename());
                                logger.warn("File not found - Set is_active=0 for certificate ID {}: {}", 
                                    cert.getId(), fnfException.getMessage());
                            } catch (Exception updateException) {
                                logToFile(logFile, "[ERROR] Failed to update is_active: " + updateException.getMessage());
                                logger.error("Failed to update is_active for certificate ID {}", cert.getId(), updateException);
                            }
                        } catch (Exception certException) {
                            // Check if exception is caused by NonUniqueResultException (check nested exceptions)
                            boolean isNonUniqueResult = false;
                            // The walk starts at the cause, so only wrapped exceptions are tested,
                            // each by type or by its message text; for example, a wrapper whose
                            // cause is a NonUniqueResultException is handled as a duplicate
                            // filename.
                            Throwable checkCause = certException.getCause();
                            while (checkCause != null) {
                                if (checkCause instanceof NonUniqueResultException ||
                                    (checkCause.getMessage() != null && checkCause.getMessage().contains("query did not return a unique result"))) {
                                    isNonUniqueResult = true;
                                    break;
                                }
                                checkCause = checkCause.getCause();
                            }
                            
                            if (isNonUniqueResult) {
                                // Handle NonUniqueResultException specifically (filename duplikat)
                                logToFile(logFile, "[WARNING] NonUniqueResultException detected for: " + cert.getFilename());
                                logToFile(logFile, "[ACTION] Handling duplicate filenames...");
                                
                                try {
                                    // Find all certificates with the same filename
                                    List<Certificate> duplicates = certificateRepository.findAllByFilenameOrderById(cert.getFilename());
                                    logToFile(logFile, "[INFO] Found " + duplicates.size() + " certificates with filename: " + cert.getFilename());
                                    
                                    // Update all duplicates except the first one
                                    int duplicateCount = 0;
                                    // Example: ids 7, 12 and 15 all named a.pdf; 12 and 15 become
                                    // a.pdf-duplicate with url_filename duplicate, and 7 keeps
                                    // a.pdf. A list of zero or one row renames nothing.
                                    for (int i = 1; i < duplicates.size(); i++) {
                                        Certificate dupCert = duplicates.get(i);
                                        String originalFilename = dupCert.getFilename();
                                        
                                        // Update filename with "-duplicate" suffix if not already present
                                        if (!originalFilename.endsWith("-duplicate")) {
                                            // The suffix check stops a row renamed on an earlier
                                            // run from becoming a.pdf-duplicate-duplicate.
                                            dupCert.setFilename(originalFilename + "-duplicate");
                                        }
                                        
                                        // Update url_filename to "duplicate"
                                        dupCert.setUrl_filename("duplicate");
                                        
                                        // Save the updated certificate
                                        certificateRepository.save(dupCert);
                                        duplicateCount++;
                                        
                                        logToFile(logFile, "[SUCCESS] Updated duplicate certificate ID " + dupCert.getId() + 
                                            ": filename=" + dupCert.getFilename() + ", url_filename=duplicate");
                                    }
                                    
                                    logToFile(logFile, "[SUCCESS] Updated " + duplicateCount + " duplicate certificates");
                                    
                                    // After handling duplicates, retry signing for index 0
                                    if (!duplicates.isEmpty()) {
                                        // Reached only for a non-empty list; when the list is
                                        // empty, this batch row changes neither count nor either
                                        // file list.
                                        Certificate firstCert = duplicates.get(0);
                                        logToFile(logFile, "[INFO] Retrying signing for index 0 (Certificate ID: " + firstCert.getId() + ")");
                                        
                                        try {
                                            
                                            // Execute signing again for index 0
                                            if (status == 3) {
                                                logToFile(logFile, "[INFO] Executing esign_kedua for index 0...");
                                                // The retry uses the same filename the failed call
                                                // used, since index 0 keeps it, with the same NIK
                                                // and passphrase.
                                                signerUtils.esign_kedua(firstCert.getFilename(), nik, passphrase);
                                                logToFile(logFile, "[SUCCESS] esign_kedua completed for index 0");
                                               
                                            }
                
                                            if (status == 4) {
                                                logToFile(logFile, "[INFO] Executing esign_pertama for index 0...");
                                                signerUtils.esign_pertama(firstCert.getFilename(), nik, passphrase);
                                                logToFile(logFile, "[SUCCESS] esign_pertama completed for index 0");
                                               
                                            }
                                            
                                            // Only the retried row is counted; the renamed rows
                                            // are neither signed nor counted.
                                            signedFiles.add(firstCert.getFilename());
                                            successCount++;
                                            logToFile(logFile, "[SUCCESS] Certificate index 0 signed successfully after handling duplicates");
                                        } catch (Exception retryException) {
                                            // A failed retry counts as one failure for the whole
                                            // group, recorded under the filename the oldest row
                                            // kept.
                                            failureCount++;
                                            failedFiles.add(firstCert.getFilename());
                                            logToFile(logFile, "[ERROR] Failed to sign index 0 after handling duplicates: " + retryException.getMessage());
                                            logger.error("Failed to sign index 0 after handling duplicates", retryException);
                                        }
                                    }
                                    
                                } catch (Exception dupHandleException) {
                                    // Raised by the lookup or by a rename save; renames saved
                                    // before the failure are not undone here.
                                    failureCount++;
                                    failedFiles.add(cert.getFilename());
                                    logToFile(logFile, "[ERROR] Failed to handle duplicates: " + dupHandleException.getMessage());
                                    logger.error("Failed to handle duplicate filenames", dupHandleException);
                                }
                                
                            } else {
                                // Handle other exceptions
                                failureCount++;
                                // The failure is counted before deciding whether to deactivate, so
                                // a deactivated row still appears in failed_files.
                                failedFiles.add(cert.getFilename());
                                
                                // Check if it's FileNotFoundException (nested in cause) or null-related error
                                boolean shouldUpdateIsActive = false;
                                String updateReason = "";
                                
                                // Check for FileNotFoundException in cause chain
                                Throwable cause = certException.getCause();
                                // Finds a FileNotFoundException that was wrapped in another
                                // exception, which the dedicated catch above does not receive.
                                while (cause != null) {
                                    if (cause instanceof FileNotFoundException) {
                                        shouldUpdateIsActive = true;
                                        updateReason = "File not found in nested exception";
                                        break;
                                    }
                                    cause = cause.getCause();
                                }
                                
                                // Check for null-related errors
                                String exceptionMsg = certException.getMessage();
                                // Example: a message like Value is NULL for field x lowercases to
                                // contain null and deactivates the row, and so does any exception
                                // with no message at all; a message like timeout leaves is_active
                                // untouched.
                                if (!shouldUpdateIsActive && (exceptionMsg == null || 
                                    exceptionMsg.toLowerCase().contains("null") ||
                                    certException instanceof NullPointerException)) {
                                    shouldUpdateIsActive = true;
                                    updateReason = "Null pointer or null value detected";
                                }
                                
                                if (shouldUpdateIsActive) {
                                    String errorMsg = updateReason + ": " + (exceptionMsg != null ? exceptionMsg : "null");
                                    logToFile(logFile, "[ERROR] " + errorMsg);
                                  
                                    
                                    // Update is_active menjadi 0 langsung sebelum lanjut ke data berikutnya
                                    logToFile(logFile, "[ACTION] Setting is_active = 0 for certificate ID: " + cert.getId());
                                    // Same isolated save as the file-not-found path: an update
                                    // failure is logged and the loop continues.
                                    try {
                                        cert.setIsActive(0);
                                        certificateService.save(cert);
                                        logToFile(logFile, "[SUCCESS] Updated is_active = 0 for certificate: " + cert.getFilename());
                                        logger.warn("{} - Set is_active=0 for certificate ID {}: {}", 
                                            updateReason, cert.getId(), exceptionMsg);
                                    } catch (Exception updateException) {
                                        logToFile(logFile, "[ERROR] Failed to update is_active: " + updateException.getMessage());
                                        logger.error("Failed to update is_active for certificate ID {}", cert.getId(), updateException);
                                    }
                                } else {
                                    // Handle other exceptions
                                    String errorMsg = "Failed to sign certificate " + cert.getFilename() + ": " + exceptionMsg;
                                    logToFile(logFile, "[ERROR] " + errorMsg);
                                    // Only the exception and its direct cause go to the file; the
                                    // full stack trace goes to the logger below.
                                    logToFile(logFile, "[EXCEPTION] " + certException.getClass().getName() + ": " + exceptionMsg);
                                    if (certException.getCause() != null) {
                                        logToFile(logFile, "[CAUSE] " + certException.getCause().getClass().getName() + ": " + certException.getCause().getMessage());
                                    }
                                    logger.error(errorMsg, certException);
                                }
                            }
                        }
                    }
                    
                    // success true means the loop reached its end, even when every certificate
                    // failed; per-certificate results are in the counts and lists.
                    response.put("success", true);
                    response.put("message", "Signing completed - Success: " + successCount + ", Failed: " + failureCount);
                    response.put("certificates_processed", certificatesToSign.size());
                    response.put("certificates_signed", successCount);
                    response.put("certificates_failed", failureCount);
                    response.put("signed_files", signedFiles);
                    response.put("failed_files", failedFiles);
                    
                } catch (Exception e) {
                    // Counts gathered so far are discarded here; only the batch size is reported
                    // with the error.
                    String errorMsg = "Unexpected error during signing process: " + e.getMessage();
                    logToFile(logFile, "[ERROR] " + errorMsg);
                    logToFile(logFile, "[EXCEPTION] " + e.getClass().getName() + ": " + e.getMessage());
                    if (e.getCause() != null) {
                        logToFile(logFile, "[CAUSE] " + e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
                    }
                    logger.error(errorMsg, e);
                    response.put("success", false);
                    response.put("error", errorMsg);
                    response.put("certificates_processed", certificatesToSign.size());
                }
                
            } else {
                String errorMsg = "No certificates found with status: " + status;
                logToFile(logFile, "[WARNING] " + errorMsg);
                logger.warn(errorMsg);
                response.put("success", false);
                response.put("error", errorMsg);
                response.put("certificates_processed", 0);
            }
            
        } catch (Exception e) {
            // Reached by failures outside the batch loop, such as the certificate lookup throwing.
            String errorMsg = "Unexpected error: " + e.getMessage();
            logger.error(errorMsg, e);
            logToFile(logFile, "[ERROR] " + errorMsg);
            logToFile(logFile, "[EXCEPTION] " + e.getClass().getName() + ": " + e.getMessage());
            response.put("success", false);
            response.put("error", errorMsg);
        } finally {
            long endTime = System.currentTimeMillis();
            // Integer division truncates: 2999 ms reports 2 seconds, and anything under a second
            // reports 0.
            long duration = (endTime - startTime) / 1000;
            // getOrDefault covers any path that left no success entry, which is then logged as
            // FAILED.
            boolean isSuccess = (Boolean) response.getOrDefault("success", false);
            
            logToFile(logFile, SEPARATOR);
            logToFile(logFile, "[" + dateFormat.get().format(new Date()) + "] [REQUEST END]");
            logToFile(logFile, "Status: " + (isSuccess ? "SUCCESS" : "FAILED"));
            logToFile(logFile, "Duration: " + duration + " seconds");
            logToFile(logFile, SEPARATOR);
            
            response.put("duration_seconds", duration);
            // DateFormat.format accepts a Number as epoch milliseconds, so the long from
            // currentTimeMillis formats like a Date.
            response.put("timestamp", dateFormat.get().format(System.currentTimeMillis()));
            response.put("log_file", logFile);
            
            logger.info("Automatic signing completed - Success: {}, Duration: {}s", isSuccess, duration);
        }
        
        // completedFuture wraps a map that is already fully built, so the future is done on
        // return; any running off the caller's thread comes from Spring's @Async handling, not
        // from this body.
        return CompletableFuture.completedFuture(response);
    }
    
    /**
     * Get log file path (fixed file)
     */
    private String getLogFilePath() {
        // Fixed log file: /var/log/swajar-auto-signing-3.log
        return "/var/log/swajar-auto-signing-3.log";
    }
    
    /**
     * Ensure log directory exists - no-op, logToFile creates the directory itself
     */
    private void ensureLogDirectory() {
    }
    
    /**
     * Log to file with timestamp
     */
    private synchronized void logToFile(String filePath, String message) {
        // Each call opens the file in append mode, writes one line and closes it, so nothing stays
        // buffered between calls; the lock on the service stops two runs from writing at the same
        // moment.
        try {
            // Make sure the directory exists
            File logFile = new File(filePath);
            File parentDir = logFile.getParentFile();
            // mkdirs can fail, for example without permission on the parent; the FileWriter then
            // throws, and the catch below turns that into a logger error.
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                writer.write("[" + dateFormat.get().format(new Date()) + "] " + message);
                writer.newLine();
                writer.flush();
            }
        } catch (IOException e) {
            // Write failures are only logged and never rethrown, so a missing or unwritable log
            // file does not interrupt signing.
            logger.error("Failed to write to log file: {}", e.getMessage());
        }
    }
    
    /**
     * Mask token for logging
     */
    private String maskToken(String token) {
        // Example: a 40-character token logs as its first 10 characters, then ..., then its last
        // 10; anything shorter than 20 logs as [MASKED].
        if (token == null || token.length() < 20) {
            return "[MASKED]";
        }
        return token.substring(0, 10) + "..." + token.substring(token.length() - 10);
    }
    
    /**
     * Mask sensitive data for logging
     */
    private String maskSensitiveData(String data) {
        // Example: a 16-digit value logs as its first 4 digits, ****, and its last 4; values under
        // 8 characters are replaced entirely.
        if (data == null || data.length() < 8) {
            return "[MASKED]";
        }
        return data.substring(0, 4) + "****" + data.substring(data.length() - 4);
    }
    
    /**
     * Truncate string for logging
     */
    private String truncateString(String str, int maxLength) {
        // Example: with maxLength 5, abcdefgh becomes abcde... [truncated]; null becomes an empty
        // string, and strings at or under the limit return unchanged.
        if (str == null) return "";
        if (str.length() > maxLength) {
            return str.substring(0, maxLength) + "... [truncated]";
        }
        return str;
    }
    
}
