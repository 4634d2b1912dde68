#!/bin/sh
# Builds libLogSystem.so, the native library com.cyvoria.log.LogSystem loads, with the machine's gcc.
#   usage: sh stubs/native/build.sh [OUTPUT_DIR]     (default: target/native under the project)
# The JVM finds it through -Djava.library.path=OUTPUT_DIR.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../target/native}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libLogSystem.so" "$here/LogSystem.c" -lpthread
echo "$out/libLogSystem.so"
