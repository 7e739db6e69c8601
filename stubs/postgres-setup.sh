#!/usr/bin/env bash
# Prepares the local PostgreSQL (Debian package, already installed) for the sidecar's JDBC crawl:
# starts the cluster if it is down and creates the login role `pipeline` (password `password`,
# CREATEDB) that CourtListenerSeedService and the JDBC connector stand-in connect with. The seed
# itself creates the courtlistener_test database on the sidecar's start. Installs nothing and is
# safe to run again. Run as root. Override the cluster with PG_VERSION / PG_CLUSTER.
set -euo pipefail

version="${PG_VERSION:-$(pg_lsclusters -h | awk 'NR==1 {print $1}')}"
cluster="${PG_CLUSTER:-main}"
if [ -z "$version" ]; then
    echo "No PostgreSQL cluster found (pg_lsclusters lists none)" >&2
    exit 1
fi

if ! pg_lsclusters -h | awk -v v="$version" -v c="$cluster" '$1 == v && $2 == c {print $4}' | grep -q online; then
    pg_ctlcluster "$version" "$cluster" start
fi

if [ "$(su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname = 'pipeline'\"")" != "1" ]; then
    su postgres -c "psql -v ON_ERROR_STOP=1 -c \"CREATE ROLE pipeline LOGIN CREATEDB PASSWORD 'password'\""
fi
echo "PostgreSQL $version/$cluster online, role pipeline ready"
