#!/usr/bin/env bash
# Links the app's resources with Debian's aapt v1 (generate-sources step of pom.xml).
# 1. unzips each AAR that maven-dependency-plugin copied to $OUT/aars (classes into $OUT/classes,
#    res/ for aapt, with two text fixes aapt v1 needs in library XML);
# 2. runs aapt once: $OUT/resources.ap_ plus R classes for the library packages;
# 3. checks every id of the hand-written src/main/java/com/altarex/mod/R.java against aapt's R.txt
#    and deletes aapt's own com/altarex/mod/R.java.
set -euo pipefail
OUT=$(cd "${1:-target}" && pwd)
ROOT=$(pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
    echo "android-res.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

rm -rf "$OUT/aar-x" "$OUT/generated-sources/aapt"
mkdir -p "$OUT/aar-x" "$OUT/classes" "$OUT/generated-sources/aapt"
res_args=() packages=()
for aar in "$OUT"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$OUT/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$OUT/classes" -x 'META-INF/*' 2>/dev/null
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$OUT/classes" -x 'META-INF/*' 2>/dev/null; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1: no format on android: attrs inside declare-styleable; no forward @id/ references.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
set -x
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    --rename-manifest-package "$(sed -n 's/.*APPLICATION_ID = "\(.*\)";/\1/p' src/main/java/com/altarex/mod/BuildConfig.java)" \
    -S src/main/res "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" \
    -m -J "$OUT/generated-sources/aapt" --output-text-symbols "$OUT" -F "$OUT/resources.ap_"
set +x

# The hand-written R.java is the app's R class: each of its ids must be the one aapt gave.
awk '/static final class|static class/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
     /public static (final )?int [A-Za-z0-9_]+ = 0x/ { gsub(/;/, ""); print type, $(NF - 2), $NF }' \
    "$ROOT/src/main/java/com/altarex/mod/R.java" > "$OUT/R.java.ids"
awk 'NR == FNR { if ($1 == "int") aapt[$2 " " $3] = $4; next }
     { got = aapt[$1 " " $2]
       if (tolower(got) != tolower($3)) { printf "android-res.sh: R.%s.%s is %s in R.java, aapt gave %s: fix res/values/public.xml\n", $1, $2, $3, (got == "" ? "nothing" : got); bad = 1 }
       n++ }
     END { if (bad) exit 1; printf "android-res.sh: %d ids of R.java match aapt\n", n }' "$OUT/R.txt" "$OUT/R.java.ids"
rm -f "$OUT/generated-sources/aapt/com/altarex/mod/R.java"
