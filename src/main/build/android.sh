#!/usr/bin/env bash
# Build step run by Maven (antrun) at generate-sources:
#  1. unpacks the support-library AARs and puts their classes into target/classes;
#  2. links src/main/res with the AARs' resources into R (aapt) and target/resources.ap_;
#  3. builds the native libraries b and e (src/main/c) for this machine into target/native;
#  4. makes the TLS key of the tests' stand-in servers (stubs/com/telteno/standin: StandInProxy and
#     UpdateServerStandIn), target/standin.p12, which the test JVM trusts (surefire's argLine); made
#     again when this script is newer (its host list changed).
# Arguments: target folder, framework-res.apk, java home.
set -e
target=$1; framework=$2; javahome=$3
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native"

resdirs=(-S src/main/res)
packages=com.telteno.ms.cyberior
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    fi
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="$packages:$pkg"
    fi
done
rm -rf "$target/classes/META-INF"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resdirs[@]}" \
    $( [ -d src/main/assets ] && echo -A src/main/assets ) --extra-packages "$packages" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cflags=(-shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux")
gcc "${cflags[@]}" -o "$target/native/libb.so" src/main/c/hmac.c
gcc "${cflags[@]}" -o "$target/native/libe.so" src/main/c/e.c

[ "$target/standin.p12" -nt "$0" ] || rm -f "$target/standin.p12"
[ -f "$target/standin.p12" ] || "$javahome/bin/keytool" -genkeypair -keystore "$target/standin.p12" -storetype PKCS12 \
    -storepass standin -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=dns:*.gateway.example,dns:*.safe.prd.gateway.example,dns:upload.api.example,dns:doorman.service.example,dns:registrar.push.example,dns:auth.example,ip:127.0.0.1" 2>/dev/null
