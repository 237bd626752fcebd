#!/usr/bin/env bash
# Starts the Eclipse IDE with Penumbra installed, from the bundles that `./mvnw verify` gathers in
# ide/target/repository, on the workspace folder given as the only argument. The IDE runs in that
# folder's parent, where Penumbra's turnin submission looks for "workspace/PROJECT" and writes its zip.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
ws=$(mkdir -p "${1:?usage: ide/run.sh WORKSPACE}" && cd "$1" && pwd)
plugins="$here/target/repository/plugins"
conf="$here/target/ide/configuration"
mkdir -p "$conf"
bundles=$(for jar in "$plugins"/*.jar; do
  case $(basename "$jar") in
    org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) ;;
    org.apache.felix.scr_*|org.eclipse.equinox.common_*|org.eclipse.equinox.event_*|org.apache.aries.spifly.dynamic.bundle_*)
      echo "reference:file:$jar@2:start" ;;
    org.eclipse.core.runtime_*) echo "reference:file:$jar@4:start" ;;
    *) echo "reference:file:$jar" ;;
  esac
done | paste -sd, -)
cat > "$conf/config.ini" <<INI
osgi.framework=file:$(ls "$plugins"/org.eclipse.osgi_*.jar)
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.product=org.eclipse.platform.ide
eclipse.application=org.eclipse.ui.ide.workbench
INI
# login.campus.example, the SFTP submission host, is this machine (see README).
printf '127.0.0.1 localhost login.campus.example %s\n' "$(hostname)" > "$here/target/ide/hosts"
cd "$ws/.."
java=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-* | head -n 1)}/bin/java
exec "$java" -Djdk.net.hosts.file="$here/target/ide/hosts" \
  -jar "$(ls "$plugins"/org.eclipse.equinox.launcher_*.jar)" \
  -install "$here/target/ide" -configuration "$conf" -data "$ws"
