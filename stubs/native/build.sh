#!/usr/bin/env sh
# Builds the host stand-ins for the app's native libraries (see each .c file's header) into
# target/native/, to be put on java.library.path (-Djava.library.path=target/native).
set -e
cd "$(dirname "$0")/../.."
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
mkdir -p target/native
cc -O2 -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o target/native/libmmvision.so stubs/native/mmvision/mmvision.c -lm
cc -O2 -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o target/native/libmm_filter_core.so stubs/native/mm_filter_core/mm_filter_core.c -lz -llzma -lm
