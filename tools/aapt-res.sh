#!/usr/bin/env bash
# Run by Maven (maven-antrun-plugin, phase generate-sources) after maven-dependency-plugin copied the
# resolved AARs to target/aar/{main,test}. It
#  1. unpacks each AAR and puts its classes.jar (+ libs/*.jar) on the class path: main AARs are
#     extracted into target/classes, test-only AARs into target/test-classes;
#  2. compiles the app's resources plus every AAR's res/ with Debian's aapt into
#     target/android/resources.ap_ (the resource APK Robolectric loads, see test_config.properties),
#     and generates the library R classes (androidx.core.R, androidx.compose.ui.R, ...) into
#     target/generated-sources/aapt with the ids of that same table;
#  3. checks that the committed src/main/java/link/gaudiya/sandhya/R.java has exactly the ids the
#     table gave (res/values/public.xml pins them) and fails the build if not.
set -euo pipefail
cd "$(dirname "$0")/.."

APP_PKG=link.gaudiya.sandhya
FW=/usr/share/android-framework-res/framework-res.apk
T=target
GEN=$T/generated-sources/aapt
OUT=$T/android

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "aapt-res.sh: Debian's aapt and android-framework-res are needed: run ./build.sh, or" \
       "apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# unzip if present, else the JDK's jar tool (always there, Maven needs a JDK)
extract() { # extract ZIP DEST [patterns...]
  local zip=$1 dest=$2; shift 2
  mkdir -p "$dest"
  if command -v unzip >/dev/null; then
    unzip -qq -o "$zip" "$@" -d "$dest" >/dev/null 2>&1 || [ $? -eq 11 ] # 11 = a pattern matched nothing
    rm -f "$dest/META-INF/MANIFEST.MF"
  else
    local abs; abs=$(cd "$(dirname "$zip")" && pwd)/$(basename "$zip")
    (cd "$dest" && jar xf "$abs" "$@")
    rm -f "$dest/META-INF/MANIFEST.MF"
  fi
}

# ---- 1. AAR classes -----------------------------------------------------------------------------
for scope in main test; do
  [ -d "$T/aar/$scope" ] || continue
  if [ $scope = main ]; then dest=$T/classes; else dest=$T/test-classes; fi
  while IFS= read -r aar; do
    d=${aar%.aar}.d
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d"
      if command -v unzip >/dev/null; then
        extract "$aar" "$d" 'AndroidManifest.xml' 'classes.jar' 'R.txt' 'res/*' 'libs/*'
      else
        extract "$aar" "$d" AndroidManifest.xml classes.jar R.txt res libs 2>/dev/null || extract "$aar" "$d"
      fi
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && extract "$j" "$dest"
      done
      touch "$d/.done"
    fi
  done < <(find "$T/aar/$scope" -name '*.aar' | sort)
done

# ---- 2. resources -------------------------------------------------------------------------------
mkdir -p "$OUT" "$GEN"
# attributes the API-29 framework-res.apk knows; aapt stops on an AAR value that names a newer
# android: attribute (androidx.core's <attr name="android:lStar"/>), those are rewritten below
if [ ! -s "$OUT/framework-attrs.txt" ] || [ "$FW" -nt "$OUT/framework-attrs.txt" ]; then
  aapt dump resources "$FW" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$OUT/framework-attrs.txt"
fi

res_args=()
pkgs=()
while IFS= read -r d; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  # an R class only for libraries that declare resources (their R.txt is not empty)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    if [ ! -f "$d/.filtered" ]; then
      while IFS= read -r f; do
        # aapt2-only shorthand <id name="x"/> -> <item name="x" type="id"/> (aapt: "Found tag id where item is expected")
        sed -i 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' "$f"
        for a in $(grep -o 'name="android:[A-Za-z0-9_]*"' "$f" | sed 's/name="android:\(.*\)"/\1/' | sort -u); do
          if ! grep -qx "$a" "$OUT/framework-attrs.txt"; then
            # In a <declare-styleable> it becomes a local attr "android_X": the styleable index field keeps
            # the name the library's bytecode reads (e.g. R.styleable.ColorStateListItem_android_lStar),
            # the value is simply never set. Style items that set it are dropped.
            echo "aapt-res.sh: ${f#$T/aar/}: android:$a is not in the API-29 framework-res: declared as local attr android_$a"
            sed -i -e "s|<attr name=\"android:$a\" */>|<attr name=\"android_$a\" format=\"reference\|string\|integer\|boolean\|color\|float\|dimension\|fraction\"/>|g" \
                   -e "/<item name=\"android:$a\">.*<\/item>/d" "$f"
          fi
        done
      done < <(find "$d/res" -path '*/values*' -name '*.xml')
      touch "$d/.filtered"
    fi
    res_args+=(-S "$d/res")
  fi
done < <(find "$T/aar" -name '*.d' -type d | sort)

assets_args=()
[ -d src/main/assets ] && assets_args=(-A src/main/assets)

extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$GEN" && mkdir -p "$GEN"
# the app's res/ comes first and wins; library res/ dirs are overlays (--auto-add-overlay)
# manifest attributes newer than the API-29 framework-res (dataExtractionRules, localeConfig) are
# left out of aapt's copy only; Robolectric reads src/main/AndroidManifest.xml itself
cp src/main/AndroidManifest.xml "$OUT/AndroidManifest.xml"
for a in $(grep -o 'android:[A-Za-z0-9_]*=' src/main/AndroidManifest.xml | sed 's/android:\(.*\)=/\1/' | sort -u); do
  grep -qx "$a" "$OUT/framework-attrs.txt" || sed -i "s| android:$a=\"[^\"]*\"||" "$OUT/AndroidManifest.xml"
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$OUT/AndroidManifest.xml" -S src/main/res "${res_args[@]}" "${assets_args[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$extra" -F "$OUT/resources.ap_"

# ---- 3. the committed app R.java must agree with the table -------------------------------------
app_r_rel=${APP_PKG//.//}/R.java
mv "$GEN/$app_r_rel" "$OUT/R.generated.java"
ids() { # class.field=0xid for every int field of an R.java
  awk '/class [A-Za-z_]+ *\{/ { match($0, /class [A-Za-z_]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
       /static (final )?int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ {
         l = $0; sub(/.*int /, "", l); gsub(/[ ;]/, "", l); print c "." tolower(l) }' "$1" | sort
}
bad=$(comm -23 <(ids "src/main/java/$app_r_rel") <(ids "$OUT/R.generated.java"))
if [ -n "$bad" ]; then
  echo "aapt-res.sh: these ids of the committed R.java are not the ones aapt gave (see $OUT/R.generated.java," \
       "pin them in src/main/res/values/public.xml):" >&2
  echo "$bad" >&2
  exit 1
fi
echo "aapt-res.sh: $OUT/resources.ap_ built; R classes for ${#pkgs[@]} library packages in $GEN; app ids match"
