#!/usr/bin/env bash
# Installs PostgreSQL from Debian when it is missing, starts the cluster with prepared
# transactions enabled (the XA test needs them) and creates the role and database the tests use.
set -euo pipefail
if ! command -v pg_lsclusters >/dev/null || [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
read -r ver name _ < <(pg_lsclusters -h | head -n 1)
conf=/etc/postgresql/$ver/$name/postgresql.conf
grep -q '^max_prepared_transactions = 10' "$conf" || echo 'max_prepared_transactions = 10' >> "$conf"
if pg_ctlcluster "$ver" "$name" status >/dev/null 2>&1; then
  pg_ctlcluster "$ver" "$name" restart
else
  pg_ctlcluster "$ver" "$name" start
fi
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -c "DO \$\$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'streamline') THEN
    CREATE ROLE streamline LOGIN PASSWORD 'streamline';
  END IF;
END \$\$;"
runuser -u postgres -- psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'streamline'" | grep -q 1 \
  || runuser -u postgres -- createdb -O streamline streamline
