#!/usr/bin/env bash
# Starts what the service needs on this machine: PostgreSQL (Debian's packages) with the user and
# database of application.properties, and the stand-in signing server on port 8503.
# Running it again does no harm.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v pg_lsclusters >/dev/null || [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
pg_lsclusters -h | while read -r version cluster _; do
    pg_ctlcluster "$version" "$cluster" start 2>/dev/null || true
done
until pg_isready -q -h localhost; do sleep 1; done

runuser -u postgres -- psql -q -c "DO \$\$ BEGIN
    IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'moocpppk') THEN CREATE ROLE moocpppk LOGIN; END IF;
    ALTER ROLE moocpppk PASSWORD 'moocpppk';
END \$\$;"
if ! runuser -u postgres -- psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'moocpppk_courses'" | grep -q 1; then
    runuser -u postgres -- createdb -O moocpppk moocpppk_courses
fi

# The stand-in signs for this NIK and passphrase only
if ! curl -s -o /dev/null http://localhost:8503/api/v2/sign/pdf; then
    nohup java stubs/EsignServer.java 8503 3201010101010001 rahasia-uji >/tmp/esign-server.log 2>&1 &
    curl -s -o /dev/null --retry 60 --retry-delay 1 --retry-connrefused http://localhost:8503/api/v2/sign/pdf
fi
echo "PostgreSQL and the signing stand-in are up"
