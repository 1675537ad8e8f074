#!/bin/sh
# Starts the server from its home (the repo root): the database, then the JBoss stand-in run.jar
# (built by "mvn -B package -DskipTests" when it is missing). The server is started again whenever it
# ends without leaving run/shutdown.mrk (a reboot or an update); with the marker (a shutdown) the loop ends.
cd "$(dirname "$0")/.." || exit 1
bash bin/db-start.sh || exit 1
[ -f run.jar ] || mvn -B -q package -DskipTests || exit 1
while :; do
    java --add-exports java.base/sun.security.provider=ALL-UNNAMED \
        -Dlog4j.configuration=file:config/log4j.properties -jar run.jar
    [ -f run/shutdown.mrk ] && break
    echo "Server ended without run/shutdown.mrk: starting it again"
done
