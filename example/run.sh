#!/usr/bin/env bash
# The start: runs this plugin's tasks on a Gradle multi-project, with GradleHost.java doing
# Gradle's part (no Gradle install can be had here; see README).
# Usage: example/run.sh <projectDir> <task>...
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
root="$(dirname "$here")"

mvn -q -B -f "$root/pom.xml" install -DskipTests
# The stand-in of the framework's model library, which build scripts take from mavenLocal()
mvn -q -B -f "$root/stubs/seldania-model/pom.xml" install
# The plugin's dependencies, gradle-api (provided) among them
mvn -q -B -f "$root/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile="$root/target/classpath.txt"

classpath="$(ls "$root"/target/seldania-framework-plugin-*.jar):$(cat "$root/target/classpath.txt")"
exec java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$classpath" "$here/GradleHost.java" "$@"
