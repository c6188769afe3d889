#!/bin/bash
# Update site stand-in (the vendor's update server is not had here): the p2 publisher publishes
# the program's bundles again, the main plug-in com.pelviza.xctung (manifest and About version,
# about.mappings) and the product com.pelviza.xctung.product at a higher version, into
# the p2 repository on this machine that the program ships with (run/target/p2/p2.inf):
# file:/tmp/xctung-p2-site. Needs the assembled program (bash run/assemble.sh [--no-start]).
# Usage: stubs/p2-site/publish.sh [version]   (default: the assembled version, micro + 1)
#        rm -rf /tmp/xctung-p2-site           (the site missing)
set -euo pipefail
site=/tmp/xctung-p2-site
repo=$(cd "$(dirname "$0")/../.." && pwd)
T=$repo/run/target
old=$(sed -n 's/^Bundle-Version: *//p' "$T/plugins/com.pelviza.xctung/META-INF/MANIFEST.MF" | tr -d '\r')
new=${1:-$(echo "$old" | awk -F. '{ printf "%d.%d.%d", $1, $2, $3 + 1 }')}
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir "$work/plugins"
ln -s "$T/plugins/"* "$T/p2/framework/"* "$work/plugins/"
main=$work/plugins/com.pelviza.xctung
rm "$main" && cp -r "$T/plugins/com.pelviza.xctung" "$main"
sed -i "s/^Bundle-Version: .*/Bundle-Version: $new/" "$main/META-INF/MANIFEST.MF"
sed -i "s/^\([01]\)=.*/\1=$new/" "$main/about.mappings"
sed -e "s/\(uid=\"com.pelviza.xctung.product\".* version=\"\)[^\"]*/\1$new/" \
	-e "s/\(<plugin id=\"com.pelviza.xctung\" version=\"\)[^\"]*/\1$new/" "$T/p2/xctung.product" > "$work/xctung.product"
cp "$T/p2/p2.inf" "$work/"
p2() {
	java -Dosgi.framework="file:$(ls "$T/raw/org.eclipse.osgi-"*.jar)" -jar "$T/tools/launcher.jar" \
		-configuration "$T/tools/configuration" -nosplash -consoleLog -application "$@" \
		-metadataRepository "file:$site" -artifactRepository "file:$site" -append >"$work/log" 2>&1 &&
		! grep -q '^!ENTRY [^ ]* 4 ' "$work/log" || { cat "$work/log" >&2; return 1; }
}
rm -rf "$site"
p2 org.eclipse.equinox.p2.publisher.FeaturesAndBundlesPublisher -bundles "$work/plugins" -publishArtifacts
p2 org.eclipse.equinox.p2.publisher.ProductPublisher -productFile "$work/xctung.product" -flavor tooling \
	-configs "gtk.linux.$(uname -m)"
echo "update site file:$site: xctung $new (installed: $old)"
