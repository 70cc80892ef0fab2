CREATE TABLE IF NOT EXISTS certificate (
    id SERIAL PRIMARY KEY,
    filename VARCHAR(255),
    url_filename VARCHAR(255),
    nip VARCHAR(50),
    is_active INTEGER,
    is_deleted BOOLEAN NOT NULL DEFAULT FALSE,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
