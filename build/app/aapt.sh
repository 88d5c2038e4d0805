#!/usr/bin/env bash
# aapt.sh MANIFEST APP_RES AAR_DIR R_OUT OUT EXTRA_PKGS
# Runs Debian's aapt (v1) over the app's res and every unpacked AAR's res, making R.java for the
# app package, EXTRA_PKGS (colon-separated) and each library package, plus OUT/resources.ap_ and
# OUT/test-config/com/android/tools/test_config.properties, which Robolectric reads.
set -euo pipefail
manifest=$(realpath "$1") appres=$(realpath "$2") aars=$(realpath "$3") rout=$4 out=$5 extra=${6:-}
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
max_api=29   # the API level of Debian's framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$out/test-config/com/android/tools"
out=$(realpath "$out")

# Library res go through a patched copy, so the unpacked AARs stay as they came.
lib=$out/lib-res
sargs=(-S "$appres")
pkgs=$extra
for d in "$aars"/*/; do
  n=$(basename "$d")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    if [ ! -f "$lib/$n/.done" ] || [ "$d/.done" -nt "$lib/$n/.done" ]; then
      rm -rf "${lib:?}/$n"; mkdir -p "$lib/$n"; cp -r "$d/res" "$lib/$n/res"
      for q in "$lib/$n/res"/*-v[0-9]*; do
        [ -d "$q" ] || continue
        v=$(basename "$q" | grep -oE -- '-v[0-9]+' | tail -1 | tr -dc 0-9)
        if [ "${v:-0}" -gt "$max_api" ]; then rm -rf "$q"; fi
      done
      # android:lStar (API 31) is unknown to the API-29 framework: drop it.
      { grep -rl 'android:lStar' "$lib/$n/res" || true; } | xargs -r sed -i -e '/<attr name="android:lStar"\/>/d' -e '/<item name="android:lStar">/d'
      # aapt2-only syntax that aapt v1 rejects: <id name="x"/>  ->  <item name="x" type="id"/>
      { grep -rl '<id name=' "$lib/$n/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
      # a format on a framework attr is a redefinition to aapt v1
      { grep -rl '<attr format="[^"]*" name="android:' "$lib/$n/res" || true; } | xargs -r sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
      # aapt2 resolves forward @id/ references in layouts; aapt v1 wants them declared: @+id/
      { grep -rl '"@id/' "$lib/$n/res" || true; } | xargs -r sed -i 's#"@id/#"@+id/#g'
      # a fraction dimen must say so to aapt v1
      { grep -rlE '<dimen name="[^"]+">[0-9.]+%</dimen>' "$lib/$n/res" || true; } | xargs -r sed -i -E 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
      # aapt2 macros: put each macro's value where @macro/name is used, then drop the macros
      python3 - "$lib/$n/res" <<'PY'
import glob, re, sys
files = glob.glob(sys.argv[1] + '/**/*.xml', recursive=True)
macros = {}
for f in files:
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()))
if macros:
    for f in files:
        s = open(f, encoding='utf-8').read()
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
        t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
        if t != s: open(f, 'w', encoding='utf-8').write(t)
PY
      touch "$lib/$n/.done"
    fi
    sargs+=(-S "$lib/$n/res")
  fi
  # an R class for every library that has resources
  if [ -s "$d/R.txt" ] && [ -n "$p" ] && [[ ":$pkgs:" != *":$p:"* ]]; then pkgs=${pkgs:+$pkgs:}$p; fi
done

# Library assets (threetenabp's time-zone data) go into the apk, as the Android build merges them.
rm -rf "$out/assets"; mkdir -p "$out/assets"
for d in "$aars"/*/; do if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$out/assets/"; fi; done

rm -rf "$rout"; mkdir -p "$rout"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${sargs[@]}" -I "$framework" -A "$out/assets" \
  -J "$rout" --extra-packages "$pkgs" \
  -F "$out/resources.ap_"

python3 "$(dirname "$0")/lstar.py" "$rout"

app_pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
PROPS
