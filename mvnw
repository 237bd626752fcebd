#!/usr/bin/env bash
# Runs Maven 3.9.11, the version this build needs (Tycho 5), fetched once from Maven Central with
# any older mvn on the PATH, on the Temurin 25 JDK found under /usr/lib/jvm.
set -euo pipefail
v=3.9.11
home="$HOME/.m2/apache-maven-$v"
if [ -z "${JAVA_HOME:-}" ]; then
  JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-* | head -n 1)
  export JAVA_HOME
fi
if [ ! -x "$home/bin/mvn" ]; then
  (cd "$HOME" && mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=org.apache.maven:apache-maven:$v:zip:bin -DoutputDirectory="$HOME/.m2")
  (cd "$HOME/.m2" && unzip -qo "apache-maven-$v-bin.zip")
fi
exec "$home/bin/mvn" "$@"
