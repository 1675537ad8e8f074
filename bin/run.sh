#!/bin/sh
# Starts the server from its home (the repo root): the database, then the JBoss stand-in run.jar
# (built by "mvn -B package -DskipTests" when it is missing).
cd "$(dirname "$0")/.." || exit 1
bash bin/db-start.sh || exit 1
[ -f run.jar ] || mvn -B -q package -DskipTests || exit 1
exec java --add-exports java.base/sun.security.provider=ALL-UNNAMED \
    -Dlog4j.configuration=file:config/log4j.properties -jar run.jar
