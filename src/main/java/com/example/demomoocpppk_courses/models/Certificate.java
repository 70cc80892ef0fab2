/*
 * JPA entity mapped to the certificate table, where the database generates the id on insert and
 * the signing stage lives in the is_active column.
 */
package com.example.demomoocpppk_courses.models;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "certificate")
public class Certificate {
    /**
     * Stays null until the entity is first saved, because IDENTITY leaves the assignment of ids to
     * the database.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String filename;

    /**
     * The underscore in the name is kept, so the JPA property is url_filename, matching the column
     * the tests read.
     */
    private String url_filename;

    private String nip;

    // Signing stage: 4 waits for the first signature, 3 for the second, 1 signed, 0 file missing
    @Column(name = "is_active")
    private Integer isActive;

    public Integer getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setUrl_filename(String url_filename) {
        this.url_filename = url_filename;
    }

    public String getNip() {
        return nip;
    }

    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }
}
