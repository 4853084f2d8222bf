#!/usr/bin/env bash
# Build step (run by exec-maven-plugin after the AARs are copied to target/aars): unpacks each AAR,
# puts its classes in target/classes (Robolectric's own test AARs in target/test-classes), makes R
# and target/app.ap_ with Debian's aapt, and makes the portal stand-in's certificate, a trust store
# and a hosts file for the test JVM.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=()
pkgs=()
for f in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    case "$(basename "$f")" in
        monitor-*|espresso-idling-resource-*) out="$T/test-classes" ;;
        *) out="$T/classes" ;;
    esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ -d "$d/res" ]; then
        # aapt 10 does not know these aapt2-only forms
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
            -e 's#</id>#</item>#g' -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' \
            -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$FW" -J "$T/generated-sources/r" -F "$T/app.ap_" --extra-packages "$extra"

# the portal stand-in's self-signed certificate, and the JVM's view of the portal hosts
if [ ! -f "$T/portal.jks" ]; then
    keytool -genkeypair -keystore "$T/portal.jks" -storepass changeit -keypass changeit -alias portal \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.portal-host.example \
        -ext SAN=dns:www.portal-host.example,dns:push.portal-host.example 2>/dev/null
    keytool -exportcert -keystore "$T/portal.jks" -storepass changeit -alias portal -file "$T/portal.cer"
    rm -f "$T/truststore.jks"
    keytool -importcert -noprompt -keystore "$T/truststore.jks" -storepass changeit -alias portal -file "$T/portal.cer"
fi
echo "127.0.0.1 localhost www.portal-host.example push.portal-host.example" > "$T/hosts"
