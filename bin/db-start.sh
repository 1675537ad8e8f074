#!/usr/bin/env bash
# Starts the Telnebex database: a MariaDB server bound to 127.0.0.1 on the port named by
# database.port in config/telnebex.properties, with its data under work/mariadb (or $TELNEBEX_DBDIR),
# and creates the database and user named by database.jdbcdatabase/jdbcuser/jdbcpassword.
# Runs as root (CI) or as an ordinary user. Does nothing if the server already answers.
set -euo pipefail
home="$(cd "$(dirname "$0")/.." && pwd)"
props="$home/config/telnebex.properties"
prop() { sed -n "s/^$1=//p" "$props" | tail -n 1; }

port="$(prop database.port)"
db="$(prop database.jdbcdatabase)"
user="$(prop database.jdbcuser)"
pwd="$(prop database.jdbcpassword)"
dir="${TELNEBEX_DBDIR:-$home/work/mariadb}"
sock="$dir/mariadb.sock"
me="$(id -un)"

client() { mariadb --no-defaults --protocol=socket --socket="$sock" -u "$me" "$@"; }

mkdir -p "$dir"
if ! client -e "select 1" >/dev/null 2>&1; then
  if [ ! -d "$dir/data/mysql" ]; then
    mariadb-install-db --no-defaults --user="$me" --datadir="$dir/data" \
      --auth-root-authentication-method=socket --skip-test-db >"$dir/install.log" 2>&1
  fi
  mariadbd --no-defaults --user="$me" --datadir="$dir/data" --socket="$sock" \
    --pid-file="$dir/mariadb.pid" --bind-address=127.0.0.1 --port="$port" \
    --log-error="$dir/error.log" --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci </dev/null >/dev/null 2>&1 &
  for i in $(seq 1 60); do
    client -e "select 1" >/dev/null 2>&1 && break
    sleep 1
  done
fi

client <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$pwd';
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$pwd';
GRANT ALL ON \`$db\`.* TO '$user'@'127.0.0.1';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost';
SQL
echo "MariaDB on 127.0.0.1:$port, database $db"
