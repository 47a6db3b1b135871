#!/bin/bash
# Starts the client stand-in with SkloGraphics, the way a player starts the game with the mod loader.
#
#   ./start.sh [GAME_DIR] [CLIENT_ARGS...]
#
# Builds the jars when they are missing or older than the sources, lays out the game directory
# (default ./game next to this script): mods/skloGraphics.properties (copied there if absent, then the player's to edit) and the
# mod's jar at mods/skloGraphics/SkloGraphics.jar (copied when the built one is newer), and runs
# the loader's main in that directory. Standard input is the client's console.
# JAVA (default java) and JAVA_OPTS are used when set.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
STUBS_JAR="$ROOT/stubs/target/sklographics-stubs-1.0-SNAPSHOT.jar"
MOD_JAR="$ROOT/mod/target/SkloGraphics.jar"
LIBS_FILE="$ROOT/stubs/target/libraries.classpath"
MAIN=org.gotti.wurmunlimited.modloader.ModLauncher

# Runs Maven at the root, showing its output only when it fails.
mvn_quietly() {
	local out
	if ! out="$(cd "$ROOT" && mvn -q -B "$@" 2>&1)"; then
		printf '%s\n' "$out" >&2
		exit 1
	fi
}

GAME="${1:-$ROOT/game}"
shift || true

# Built again when a jar is missing or a source or build file is newer than the mod's jar.
if [ ! -f "$STUBS_JAR" ] || [ ! -f "$MOD_JAR" ] \
	|| [ -n "$(cd "$ROOT" && find src stubs/src pom.xml mod/pom.xml stubs/pom.xml -newer "$MOD_JAR" -print -quit)" ]; then
	echo "Building the jars..." >&2
	mvn_quietly -DskipTests install
fi

# The libraries' class path, as Maven resolves it for the stand-ins; made again when a pom changed.
if [ ! -f "$LIBS_FILE" ] || [ "$ROOT/pom.xml" -nt "$LIBS_FILE" ] || [ "$ROOT/stubs/pom.xml" -nt "$LIBS_FILE" ]; then
	mvn_quietly -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile="$LIBS_FILE"
fi

mkdir -p "$GAME/mods/skloGraphics"
GAME="$(cd "$GAME" && pwd)"
if [ ! -f "$GAME/mods/skloGraphics.properties" ]; then
	cp "$ROOT/mods/skloGraphics.properties" "$GAME/mods/skloGraphics.properties"
fi
cp -u "$MOD_JAR" "$GAME/mods/skloGraphics/SkloGraphics.jar"

cd "$GAME"
# The game's logging set-up, when the mod has written one there.
exec "${JAVA:-java}" ${JAVA_OPTS:-} $([ -f logging.properties ] && echo -Djava.util.logging.config.file=logging.properties) \
	-cp "$STUBS_JAR:$GAME/mods/skloGraphics/SkloGraphics.jar:$(cat "$LIBS_FILE")" \
	"$MAIN" "$@"
