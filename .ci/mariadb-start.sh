#!/usr/bin/env bash
# Starts a private MariaDB server for the Workbench Quality Monitor (config workbench.datasource)
# on 127.0.0.1:3307, with its own data folder and socket, and loads the Quality Monitor schema
# (src/main/resources/com/renrevia/util/sql/mysql/create_workbench.sql) into database "workbench"
# (user workbench / workbench). Idempotent: a running server and a loaded schema are left as they
# are. Run it from the project's root. Stop the server with:
#   mariadb-admin --no-defaults --socket=<MARIADB_DIR>/mariadb.sock -u$(id -un) shutdown
# Settings: MARIADB_DIR (default /tmp/renrevia-mariadb), MARIADB_PORT (default 3307).
set -euo pipefail
DIR=${MARIADB_DIR:-/tmp/renrevia-mariadb}
PORT=${MARIADB_PORT:-3307}
SOCK=$DIR/mariadb.sock
SCHEMA=${MARIADB_SCHEMA:-src/main/resources/com/renrevia/util/sql/mysql/create_workbench.sql}
ME=$(id -un)
CLIENT="mariadb --no-defaults --socket=$SOCK -u$ME"

if [ ! -x /usr/sbin/mariadbd ]; then   # a new machine: Debian's packages
  (apt-get install -y --no-install-recommends mariadb-server mariadb-client ||
   { apt-get update && apt-get install -y --no-install-recommends mariadb-server mariadb-client; }) >/dev/null
fi
mkdir -p "$DIR"
if [ ! -d "$DIR/data/mysql" ]; then
  mariadb-install-db --no-defaults --user="$ME" --datadir="$DIR/data" \
    --auth-root-authentication-method=socket --auth-root-socket-user="$ME" --skip-test-db >"$DIR/install.log" 2>&1
fi

if ! $CLIENT -e 'select 1' >/dev/null 2>&1; then
  /usr/sbin/mariadbd --no-defaults --user="$ME" --datadir="$DIR/data" \
    --bind-address=127.0.0.1 --port="$PORT" --socket="$SOCK" --pid-file="$DIR/mariadb.pid" \
    --log-error="$DIR/error.log" --skip-log-bin --innodb-buffer-pool-size=32M \
    </dev/null >/dev/null 2>&1 &
  for _ in $(seq 1 60); do
    $CLIENT -e 'select 1' >/dev/null 2>&1 && break
    sleep 0.5
  done
  $CLIENT -e 'select 1' >/dev/null || { cat "$DIR/error.log" >&2; exit 1; }
fi

$CLIENT -e "CREATE DATABASE IF NOT EXISTS workbench CHARACTER SET utf8mb4;
  CREATE USER IF NOT EXISTS 'workbench'@'127.0.0.1' IDENTIFIED BY 'workbench';
  CREATE USER IF NOT EXISTS 'workbench'@'localhost' IDENTIFIED BY 'workbench';
  GRANT ALL ON workbench.* TO 'workbench'@'127.0.0.1';
  GRANT ALL ON workbench.* TO 'workbench'@'localhost';"
if [ -z "$($CLIENT -N workbench -e "SHOW TABLES LIKE 'CWB_VERSION'")" ]; then
  $CLIENT workbench <"$SCHEMA"
fi
echo "MariaDB up on 127.0.0.1:$PORT (data $DIR/data); database workbench ready"
