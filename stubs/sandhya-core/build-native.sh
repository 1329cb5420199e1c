#!/bin/sh
# Builds the TEST-ONLY stand-in for libSandhyaCore.so (sandhya_core_shim.c, which forwards to
# link.gaudiya.sandhya.stub.SandhyaCoreStandIn on the test class path) for the host arch.
# It is not the real engine and is never shipped in the app.
# usage: build-native.sh [JAVA_HOME-ish dir] [output dir]
#   output dir defaults to <project root>/target/stub-native (this script is stubs/sandhya-core/).
#   $1 defaults to $JAVA_HOME, then to the JDK that owns `javac` on PATH.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
out=${2:-"$here/../../target/stub-native"}

find_jdk_with_jni_h() {
    for cand in "$@"; do
        [ -n "$cand" ] || continue
        # ${java.home} of a JDK 9+ is the JDK root; of a JDK 8 it is <jdk>/jre
        for d in "$cand" "$cand/.."; do
            if [ -f "$d/include/jni.h" ]; then (cd "$d" && pwd); return 0; fi
        done
    done
    return 1
}

javac_home=""
if command -v javac >/dev/null 2>&1; then
    javac_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
jdk=$(find_jdk_with_jni_h "${1:-}" "${JAVA_HOME:-}" "$javac_home") || {
    echo "build-native.sh: no include/jni.h under '${1:-}', JAVA_HOME='${JAVA_HOME:-}', javac='$javac_home'." >&2
    echo "Install a full JDK (Debian: openjdk-17-jdk-headless)." >&2
    exit 1
}
# platform subdir holding jni_md.h: linux, darwin, ...
md=$(dirname "$(find "$jdk/include" -mindepth 2 -maxdepth 2 -name jni_md.h | head -n 1)")

CC=${CC:-gcc}
mkdir -p "$out"
set -x
"$CC" -shared -fPIC -O2 -Wall -Wextra \
    -I"$jdk/include" -I"$md" \
    -o "$out/libSandhyaCore.so" "$here/sandhya_core_shim.c"
