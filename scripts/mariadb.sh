#!/usr/bin/env bash
# Starts MariaDB, standing in for the MySQL server, on 127.0.0.1 with a database and user for the tests
# and the example; installs it first where it is missing, and does nothing when the server already answers.
set -e
port=${DB_PORT:-3306}
data=${DB_DATA:-/var/tmp/dbutil-mariadb}
answers() { mariadb-admin "$@" ping >/dev/null 2>&1; }
command -v mariadbd >/dev/null || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server; }
answers -h127.0.0.1 -P"$port" && exit 0
[ -d "$data/mysql" ] || mariadb-install-db --no-defaults --user=mysql --datadir="$data" >/dev/null
mariadbd --no-defaults --user=mysql --datadir="$data" --socket="$data/sock" --bind-address=127.0.0.1 \
  --port="$port" --skip-name-resolve >"$data.log" 2>&1 &
for i in $(seq 60); do answers --socket="$data/sock" && break; sleep 1; done
mariadb --socket="$data/sock" -uroot <<SQL
CREATE DATABASE IF NOT EXISTS dbutil;
CREATE USER IF NOT EXISTS 'dbutil'@'127.0.0.1' IDENTIFIED BY 'dbutil';
GRANT ALL ON dbutil.* TO 'dbutil'@'127.0.0.1';
SQL
