#!/usr/bin/env bash
# Builds the plug-in and the stand-in host (stubs/), then starts the stand-in server in run/
# with the plug-in jar in run/plugins/. Console lines are read from standard input.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package >&2
mkdir -p run/plugins
cp plugin/target/ClanesPlugin.jar run/plugins/
exec java -cp "stubs/target/classes:stubs/target/lib/*" standin.StandInServer run
