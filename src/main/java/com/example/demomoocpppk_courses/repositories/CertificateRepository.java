/*
 * Spring Data JPA repository for Certificate rows keyed by Integer id, with two native SQL queries
 * that both leave out rows whose is_deleted is true. One returns the oldest rows whose is_active
 * equals a given status, up to a limit. The other lists every row sharing a filename in id order.
 */
package com.example.demomoocpppk_courses.repositories;

import com.example.demomoocpppk_courses.models.Certificate;

import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface CertificateRepository extends JpaRepository<Certificate, Integer> {
    /**
     * Derived lookup that, unlike the native queries below, does not filter out is_deleted rows,
     * and it returns a single Optional, so it expects at most one row per filename.
     */
    Optional<Certificate> findByFilename(String filename);
    
    // Find certificates by is_active status
    @Query(value = "SELECT * FROM certificate c WHERE c.is_active = :status AND c.is_deleted = false ORDER BY c.created_at ASC LIMIT :limit", nativeQuery = true)
    List<Certificate> findByStatusWithLimit(@Param("status") Integer status, @Param("limit") Integer limit);
    
    // Find all certificates by filename (for handling duplicates)
    @Query(value = "SELECT * FROM certificate c WHERE c.filename = :filename AND c.is_deleted = false ORDER BY c.id ASC", nativeQuery = true)
    List<Certificate> findAllByFilenameOrderById(@Param("filename") String filename);
}
