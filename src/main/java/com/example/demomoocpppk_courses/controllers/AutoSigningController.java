/*
 * Exposes one POST endpoint that passes the query parameters and the caller's bearer token to
 * AutoSigningService. It returns the service's future directly, so Spring MVC completes the
 * response when that future completes.
 */
package com.example.demomoocpppk_courses.controllers;

import com.example.demomoocpppk_courses.services.signer.AutoSigningService;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/auto-signing")
public class AutoSigningController {

    @Autowired
    private AutoSigningService autoSigningService;

    // NIK and passphrase are optional here: the service answers their absence itself
    @PostMapping("/execute")
    public CompletableFuture<Map<String, Object>> execute(
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestParam int status,
            @RequestParam(required = false) String nik,
            @RequestParam(required = false) String passphrase,
            @RequestParam(required = false) Integer limit) {
        // Strips only a leading "Bearer " prefix, so "Bearer abc" gives "abc". A header without
        // that prefix passes through unchanged, and a missing header becomes null.
        String bearerToken = authorization != null ? authorization.replaceFirst("^Bearer ", "") : null;
        // status is required, and Spring rejects a non-numeric value before this method runs;
        // limit stays null when it is omitted.
        return autoSigningService.executeAutoSigning(bearerToken, status, nik, passphrase, limit);
    }
}
