#!/bin/bash
# The start command: starts grsf10 under Robolectric against the content server stand-in and
# runs the commands read from standard input, one per line (README, "Running the app").
set -e
cd "$(dirname "$0")"
commands=$(mktemp)
cat > "$commands"
mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dcommands="$commands"
