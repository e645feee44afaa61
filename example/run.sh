#!/usr/bin/env bash
# Builds and installs the plugin, then runs the example build in Gradle 8.5 from the Gradle home
# that the plugin's build lays out in target/gradle-host (src/test/gradle-host.groovy), since
# Gradle's distribution is not served here.
# Usage: example/run.sh [gradle tasks...]   (default: publishApiClientPublicationToMavenLocal)
set -euo pipefail
EXAMPLE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(dirname "$EXAMPLE")"

mvn -q -f "$ROOT/pom.xml" -DskipTests install

# In-process build: no daemon, and no JVM arguments for Gradle to fork a new JVM for; java.lang
# is opened as Gradle opens it for its daemon.
cd "$EXAMPLE"
exec java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$ROOT/target/gradle-host/lib/*" \
    org.gradle.launcher.Main --no-daemon \
    -Dorg.gradle.internal.instrumentation.agent=false -I "$EXAMPLE/host-init.gradle" \
    "${@:-publishApiClientPublicationToMavenLocal}"
