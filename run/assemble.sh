#!/bin/bash
# Builds the program and starts it in its host: Eclipse 4.36 platform bundles from Maven Central
# on Equinox, plus one bundle per plug-in (part folder) made of the compiled classes, split by
# package, and the part's META-INF, plugin.xml, model and resources.
#
#   bash run/assemble.sh [--no-start] [--headless] [PROGRAM ARGUMENTS...]
#
#   --no-start  only assemble (run/target/plugins, run/target/configuration)
#   --headless  start the command-line application com.pelviza.xctung.headless
#   XCTUNG_CLASSES=dir  take the compiled classes from dir instead of running `mvn -B compile`
#   XCTUNG_DATA=dir     workspace and configuration area (default run/target/work)
set -euo pipefail
RUN="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(dirname "$RUN")"
T="$RUN/target"
START=1
APP=com.pelviza.xctung.application
while [ $# -gt 0 ]; do
	case "$1" in
		--no-start) START=0; shift ;;
		--headless) APP=com.pelviza.xctung.headless; shift ;;
		*) break ;;
	esac
done

# 1. The compiled classes.
CLASSES="${XCTUNG_CLASSES:-}"
if [ -z "$CLASSES" ]; then
	(cd "$ROOT" && mvn -B -q compile)
	CLASSES="$ROOT/target/classes"
fi

# 2. Platform bundles and libraries (fetched once): the main build's class path plus the
#    run-time-only bundles of run/pom.xml.
sum="$(cat "$ROOT/pom.xml" "$RUN/pom.xml" | md5sum)"
if [ "$(cat "$T/raw/.done" 2>/dev/null)" != "$sum" ]; then
	rm -rf "$T/raw"
	(cd "$ROOT" && mvn -B -q dependency:copy-dependencies -DincludeScope=runtime \
		-DoutputDirectory="$T/raw" -Dbuild.dir="$T/build")
	(cd "$RUN" && mvn -B -q dependency:copy-dependencies -DoutputDirectory="$T/raw")
	echo "$sum" > "$T/raw/.done"
fi
rm -rf "$T/plugins" && mkdir -p "$T/plugins" "$T/tools" "$T/wrap"
BND="$T/raw/biz.aQute.bnd-7.1.0.jar"
cp "$T/raw/org.eclipse.equinox.launcher-"*.jar "$T/tools/launcher.jar"

# Libraries that are not bundles are wrapped with bnd: name, symbolic name, export version.
wrap() {
	local jar="$1" bsn="$2" ver="$3" extra="${4:-}"
	local out="$T/wrap/$(basename "$jar")"
	if [ ! -f "$out" ]; then
		printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: *;version=%s\nImport-Package: *;resolution:=optional\n-noimportjava: true\n%s\n' \
			"$bsn" "$ver" "$ver" "$extra" > "$T/wrap/$bsn.bnd"
		java -jar "$BND" wrap -f -p "$T/wrap/$bsn.bnd" -o "$out" "$jar" >/dev/null
	fi
	cp "$out" "$T/plugins/"
}
for jar in "$T/raw/"*.jar; do
	n="$(basename "$jar" .jar)"
	case "$n" in
		org.eclipse.equinox.launcher-*|biz.aQute.bnd-*|commons-logging-*|animal-sniffer-*|batik-shared-resources-*|error_prone_annotations-*|org.eclipse.osgi-*) ;;
		batik-css-*) wrap "$jar" org.apache.batik.css 1.17.0 ;;
		batik-util-*) wrap "$jar" org.apache.batik.util 1.17.0 ;;
		batik-i18n-*) wrap "$jar" org.apache.batik.i18n 1.17.0 ;;
		batik-constants-*) wrap "$jar" org.apache.batik.constants 1.17.0 ;;
		xml-apis-ext-*) wrap "$jar" org.w3c.css.sac 1.3.4 \
			'Export-Package: org.w3c.css.sac.*;version=1.3.0, org.w3c.dom.smil;version=1.0.0, org.w3c.dom.svg;version=1.1.0' ;;
		xmlgraphics-commons-*) wrap "$jar" org.apache.xmlgraphics 2.9.0 ;;
		javax.inject-1) wrap "$jar" javax.inject 1.0.0 ;;
		dom4j-*) wrap "$jar" org.dom4j 2.1.4 ;;
		jfreechart-swt-*) wrap "$jar" org.jfree.chart.swt 1.0.17 ;;
		jfreechart-*) wrap "$jar" org.jfree.chart 1.0.19 ;;
		jcommon-*) wrap "$jar" org.jfree.jcommon 1.0.24 ;;
		trident-*) wrap "$jar" org.pushingpixels.trident 1.3.0 ;;
		lucene-core-*) wrap "$jar" org.apache.lucene.core 9.12.0 ;;
		lucene-analysis-common-*) wrap "$jar" org.apache.lucene.analysis-common 9.12.0 ;;
		lucene-analysis-smartcn-*) wrap "$jar" org.apache.lucene.analysis-smartcn 9.12.0 ;;
		*)
			if unzip -p "$jar" META-INF/MANIFEST.MF | grep -c '^Bundle-SymbolicName' >/dev/null; then
				cp "$jar" "$T/plugins/"
			else
				# Any other library: its name without the version, its packages exported.
				v="$(echo "$n" | sed -n 's/.*-\([0-9][0-9.]*\).*/\1/p' | sed 's/\.$//' | cut -d. -f1-3)"
				wrap "$jar" "$(echo "$n" | sed 's/-[0-9].*//')" "${v:-0.0.0}"
			fi ;;
	esac
done

# 3. One bundle per plug-in. Classes go by package to the plug-in that owns it; classes of
#    other packages (stand-ins of stubs/) go to the bundle com.pelviza.xctung.stubs.
bundle_of() {
	case "$1" in
		com/pelviza/mac/avoidsleep*) echo 001_avoidsleep ;;
		com/pelviza/xbee*) echo 002_xbee ;;
		com/pelviza/xctung/xbee/ui*) echo 004_xctung ;;
		com/pelviza/xctung/xbee*|com/pelviza/logger*) echo 012_xctung ;;
		com/pelviza/xctung/uicomponents*) echo 011_xctung ;;
		com/pelviza/xctung/extrafeatures*) echo 005_extrafeatures ;;
		com/pelviza/xctung/firmware*) echo 006_firmware ;;
		com/pelviza/xctung/ftp*) echo 007_ftp ;;
		com/pelviza/xctung/network/ui*) echo 009_ui ;;
		com/pelviza/xctung/network*) echo 008_network ;;
		com/pelviza/xctung/p2/update*) echo 010_update ;;
		com/pelviza/xctung*) echo 003_xctung ;;
		*) echo stubs ;;
	esac
}
B="$T/bundles"
rm -rf "$B" && mkdir -p "$B"
(cd "$CLASSES" && find . -name '*.class' -printf '%h\n' | sed 's|^\./||' | sort -u) | while read -r pkg; do
	dest="$B/$(bundle_of "$pkg")/$pkg"
	mkdir -p "$dest" && cp "$CLASSES/$pkg/"*.class "$dest/"
done
mkdir -p "$B/stubs" && cp -r "$RUN/stubs/." "$B/stubs/"
for res in "$ROOT"/stubs/*/src/main/resources; do
	[ -d "$res" ] && cp -r "$res/." "$B/stubs/"
done
for part in "$ROOT"/0*_*; do
	p="$(basename "$part")"
	mkdir -p "$B/$p"
	# Bundle root files: META-INF, plugin.xml, models, about files; then the part's resources.
	(cd "$part" && find . -maxdepth 1 -mindepth 1 ! -name src -exec cp -r {} "$B/$p/" \;)
	[ -d "$part/src/main/resources" ] && cp -r "$part/src/main/resources/." "$B/$p/"
done
# Resource-only bundles of the main plug-in (data files, documents); the API frame definitions
# (xml_frames) stand with the main plug-in's resources and are read from the data bundle.
for extra in "$ROOT/003_xctung/src/main/data" "$ROOT/003_xctung/src/main/doc"; do
	[ -d "$extra" ] && cp -r "$extra" "$B/$(basename "$extra")"
done
[ -d "$ROOT/003_xctung/src/main/resources/xml_frames" ] && cp -r "$ROOT/003_xctung/src/main/resources/xml_frames" "$B/data/"
# The firmware library lives in the install location (writable: the update jobs add to it); its
# exclude lists are read from the data bundle.
FW="$ROOT/006_firmware/src/main/resources/radio_firmwares"
mkdir -p "$T/install"
if [ -d "$FW" ]; then
	rm -rf "$T/install/radio_firmwares" && cp -r "$FW" "$T/install/"
	mkdir -p "$B/data/radio_firmwares" && cp "$FW/"*.exclude "$B/data/radio_firmwares/" 2>/dev/null || true
fi
# Each manifest gets the packages its bundle holds as exports; an activator that does not
# compile yet is left out, so the bundle still resolves and its other classes load.
for d in "$B"/*; do
	mf="$d/META-INF/MANIFEST.MF"
	[ -f "$mf" ] || continue
	pkgs="$(cd "$d" && find . -name '*.class' -printf '%h\n' | sed 's|^\./||; s|/|.|g' | sort -u | paste -sd, -)"
	act="$(sed -n 's/^Bundle-Activator: *//p' "$mf" | tr -d '\r')"
	if [ -n "$act" ] && [ ! -f "$d/${act//.//}.class" ]; then
		echo "activator $act does not compile yet: left out" >&2
		sed -i '/^Bundle-Activator:/d' "$mf"
	fi
	sed -i -e '/^Export-Package:/d' -e '/^$/d' "$mf"
	[ -n "$pkgs" ] && echo "Export-Package: $pkgs" | fold -w 70 | sed '2,$s/^/ /' >> "$mf"
	echo >> "$mf"
	bsn="$(sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p' "$mf" | tr -d '\r')"
	mv "$d" "$T/plugins/$bsn"
done

# 4. config.ini: every bundle installed; declarative services started (the workbench needs it),
#    and each plug-in with an activator, so its activator runs (and hooks its listeners) at start.
CONF="$T/configuration"
mkdir -p "$CONF"
{
	printf 'osgi.bundles='
	first=1
	for f in "$T/plugins/"*; do
		n="$(basename "$f")"
		case "$n" in
			org.apache.felix.scr-*) s='@2:start' ;;
			org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s='@2:start' ;;
			org.eclipse.core.runtime-*) s='@start' ;;
			com.pelviza.*) grep -q '^Bundle-Activator:' "$f/META-INF/MANIFEST.MF" && s='@start' || s='' ;;
			*) s='' ;;
		esac
		[ $first = 1 ] || printf ',\\\n  '
		printf 'reference:file:%s%s' "$f" "$s"
		first=0
	done
	printf '\nosgi.bundles.defaultStartLevel=4\n'
	printf 'osgi.framework=file:%s\n' "$(ls "$T/raw/org.eclipse.osgi-"*.jar)"
	printf 'eclipse.product=com.pelviza.xctung.product\n'
	# JDK-internal classes (sun.security.ec) are found through the boot class loader.
	printf 'org.osgi.framework.bootdelegation=sun.security.ec\nosgi.compatibility.bootdelegation=true\n'
	printf 'osgi.install.area=file:%s/install/\n' "$T"
} > "$CONF/config.ini"
echo "assembled: $(ls "$T/plugins" | wc -l) bundles in $T/plugins" >&2

# 5. The p2 install: the bundles and the framework are published (p2 publisher) into the local
#    repository run/target/p2/repo with the product xctung.product (every bundle at its version,
#    the start levels of step 4, p2.inf: the update site it ships with), which the director
#    installs into the install location with its profile, started through simpleconfigurator.
#    The publisher and the director run in an Equinox of the platform bundles (step 4 without
#    the program's bundles). The platform's jars are published once per fetch (run/target/raw/p2),
#    the program's bundles at each assembly.
P="$T/p2"
OSGI="$(ls "$T/raw/org.eclipse.osgi-"*.jar)"
rm -rf "$P" "$T/tools/configuration" && mkdir -p "$P/framework" "$T/tools/configuration" "$T/raw/product"
cp "$OSGI" "$P/framework/"
sed -e '/\/com\.pelviza\./d' -e '/^eclipse.product=/d' "$CONF/config.ini" > "$T/tools/configuration/config.ini"
p2() {
	java -Dosgi.framework="file:$OSGI" -jar "$T/tools/launcher.jar" -configuration "$T/tools/configuration" \
		-nosplash -consoleLog -application "$@" >"$P/log" 2>&1 && ! grep -q '^!ENTRY [^ ]* 4 ' "$P/log" ||
		{ cat "$P/log" >&2; return 1; }
}
manifest() {
	if [ -d "$1" ]; then cat "$1/META-INF/MANIFEST.MF"; else unzip -p "$1" META-INF/MANIFEST.MF; fi | tr -d '\r' | sed -e ':a' -e 'N' -e '$!ba' -e 's/\n //g'
}
{
	v="$(manifest "$T/plugins/com.pelviza.xctung" | sed -n 's/^Bundle-Version: *//p')"
	printf '<?xml version="1.0" encoding="UTF-8"?>\n<?pde version="3.5"?>\n'
	printf '<product name="xctung" uid="com.pelviza.xctung.product" id="com.pelviza.xctung.product" application="com.pelviza.xctung.application" version="%s" useFeatures="false" includeLaunchers="false">\n<plugins>\n' "$v"
	for f in "$T/plugins/"* "$P/framework/"*; do
		# slf4j's API (no binding here) and its commons-logging bridge never resolve: left out.
		case "$(basename "$f")" in slf4j-api-*|jcl-over-slf4j-*) continue ;; esac
		c="$T/raw/product/$(basename "$f")"
		if [ -d "$f" ] || [ ! -f "$c" ]; then
			m="$(manifest "$f")"
			printf '<plugin id="%s" version="%s"/>\n' "$(echo "$m" | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')" \
				"$(echo "$m" | sed -n 's/^Bundle-Version: *//p')" > "$c"
		fi
		cat "$c"
	done
	printf '</plugins>\n<configurations>\n<plugin id="org.eclipse.equinox.simpleconfigurator" autoStart="true" startLevel="1"/>\n'
	sed -n 's/^  *reference:file:.*\/\(.*\)@\(2:\)\{0,1\}start.*/\1 \2/p; s/^osgi.bundles=reference:file:.*\/\(.*\)@\(2:\)\{0,1\}start.*/\1 \2/p' "$CONF/config.ini" |
		while read -r n l; do
			printf '<plugin id="%s" autoStart="true" startLevel="%s"/>\n' \
				"$(manifest "$T/plugins/$n" | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')" "${l:+2}"
		done | sed 's/startLevel=""/startLevel="0"/'
	printf '<property name="org.osgi.framework.bootdelegation" value="sun.security.ec"/>\n'
	printf '<property name="osgi.compatibility.bootdelegation" value="true"/>\n'
	printf '</configurations>\n</product>\n'
} > "$P/xctung.product"
# The update site the program ships with (stubs/p2-site/publish.sh makes it).
cat > "$P/p2.inf" <<'INF'
instructions.configure=\
  addRepository(type:0,location:file${#58}/tmp/xctung-p2-site,name:xctung updates);\
  addRepository(type:1,location:file${#58}/tmp/xctung-p2-site,name:xctung updates);
INF
if [ ! -f "$T/raw/p2/content.xml" ]; then
	p2 org.eclipse.equinox.p2.publisher.FeaturesAndBundlesPublisher -metadataRepository "file:$T/raw/p2" \
		-artifactRepository "file:$T/raw/p2" -publishArtifacts \
		-bundles "$(find "$T/plugins" "$P/framework" -maxdepth 1 -type f -name '*.jar' | paste -sd, -)"
fi
p2 org.eclipse.equinox.p2.publisher.FeaturesAndBundlesPublisher -metadataRepository "file:$P/repo" \
	-artifactRepository "file:$P/repo" -publishArtifacts \
	-bundles "$(find "$T/plugins" -mindepth 1 -maxdepth 1 -type d | paste -sd, -)"
p2 org.eclipse.equinox.p2.publisher.ProductPublisher -metadataRepository "file:$P/repo" \
	-artifactRepository "file:$P/repo" -productFile "$P/xctung.product" -append -flavor tooling -configs "gtk.linux.$(uname -m)" \
	-contextMetadata "file:$T/raw/p2"
(cd "$T/install" && rm -rf plugins features p2 configuration artifacts.xml)
p2 org.eclipse.equinox.p2.director -repository "file:$P/repo,file:$T/raw/p2" -installIU com.pelviza.xctung.product \
	-destination "$T/install" -profile XctungProfile -profileProperties org.eclipse.update.install.features=true \
	-p2.os linux -p2.ws gtk -p2.arch "$(uname -m)"
echo "installed: $T/install (p2 profile XctungProfile)" >&2

# 6. Start.
[ $START = 1 ] || exit 0
WORK="${XCTUNG_DATA:-$T/work}"
mkdir -p "$WORK"
# Exit code 23 asks for a restart (the Appearance page's "Restart now", p2's restart after an
# update): the program starts again, from the install as p2 left it. The configuration area is
# the install's config.ini, not cascaded (p2 would take the install for a shared one and update
# the configuration area); simpleconfigurator reads the install's bundle list, p2 its profile.
while :; do
	rm -rf "$WORK/configuration" && mkdir -p "$WORK/configuration"
	cp "$T/install/configuration/config.ini" "$WORK/configuration/"
	echo 'osgi.configuration.cascaded=false' >> "$WORK/configuration/config.ini"
	rc=0
	java --add-modules jdk.crypto.ec --add-exports jdk.crypto.ec/sun.security.ec=ALL-UNNAMED \
		-Dosgi.framework="file:$(ls "$T/install/plugins/org.eclipse.osgi_"*.jar)" \
		-Dorg.eclipse.equinox.simpleconfigurator.configUrl="file:$T/install/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info" \
		-Declipse.p2.data.area="file:$T/install/p2" \
		-Declipse.e4.inject.javax.warning=false -Dosgi.install.area="file:$T/install/" \
		-jar "$T/tools/launcher.jar" \
		-configuration "$WORK/configuration" -data "$WORK/workspace" \
		-application "$APP" -consoleLog -clean -clearPersistedState "$@" || rc=$?
	[ $rc = 23 ] || exit $rc
done
