package com.example.demomoocpppk_courses.services.certificate;

import com.example.demomoocpppk_courses.models.Certificate;
import com.example.demomoocpppk_courses.repositories.CertificateRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Passes calls straight to CertificateRepository and adds no checks of its own.
 */
@Service
public class CertificateService {

    @Autowired
    private CertificateRepository certificateRepository;

    // A null limit reaches the query as LIMIT NULL, which PostgreSQL reads as no limit
    public List<Certificate> findByStatusWithLimit(Integer status, Integer limit) {
        return certificateRepository.findByStatusWithLimit(status, limit);
    }

    public Certificate save(Certificate certificate) {
        return certificateRepository.save(certificate);
    }
}
