#!/usr/bin/env python3
"""The Android steps that Maven has no plugin for, run in generate-sources (pom.xml).

1. Unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes.jar and
   libs/*.jar into target/classes (test-only AARs into target/test-classes).
2. Links src/main/res with the AARs' resources by Debian's aapt into target/resources.ap_,
   after rewriting the copies of what aapt v1 cannot read (see BUILD-NOTES).
3. Writes one R class per library package, with the ids aapt gave, to target/generated-sources/r.
   The app's own R stays the committed src/main/java/kr/galrirel/viewer/R.java, its ids pinned
   by src/main/res/values/public.xml.
4. Writes Robolectric's com/android/tools/test_config.properties.
Usage: android_build.py BASEDIR
"""
import os, re, shutil, subprocess, sys, zipfile
from collections import defaultdict

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
T = os.path.join(BASE, "target")
AARS, WORK = os.path.join(T, "aars"), os.path.join(T, "aar-work")
CLASSES, TEST_CLASSES = os.path.join(T, "classes"), os.path.join(T, "test-classes")
RES_OUT, R_OUT = os.path.join(T, "aapt-res"), os.path.join(T, "aapt-r")
GEN = os.path.join(T, "generated-sources", "r")
APP_PACKAGE = "kr.galrirel.viewer"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TEST_ONLY = ("monitor-", "espresso-idling-resource-")
FIRST = ("material-", "media3-ui-", "appcompat-", "appcompat-resources-")


def unzip_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if n.endswith("/") or n == "META-INF/MANIFEST.MF" or n.endswith((".SF", ".RSA", ".DSA")):
                continue
            z.extract(n, dest)


def unpack():
    libs = []
    for name in sorted(os.listdir(AARS)):
        if not name.endswith(".aar"):
            continue
        stem = name[:-4]
        out = os.path.join(WORK, stem)
        with zipfile.ZipFile(os.path.join(AARS, name)) as z:
            dest = TEST_CLASSES if name.startswith(TEST_ONLY) else CLASSES
            for n in z.namelist():
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    unzip_jar(z.read(n), dest)
            if not os.path.isdir(out):
                for n in z.namelist():
                    if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml"):
                        z.extract(n, out)
        libs.append(stem)
    return libs


def lib_order(libs):
    def key(stem):
        for i, p in enumerate(FIRST):
            if stem.startswith(p) and re.match(re.escape(p) + r"\d", stem):
                return (i, stem)
        return (len(FIRST), stem)
    return sorted(libs, key=key)


API30 = re.compile(r"-v(\d+)$")


def copy_res(libs):
    """Copies each library's res, rewritten so that aapt v1 accepts it."""
    shutil.rmtree(RES_OUT, ignore_errors=True)
    macros, ids, dirs = {}, set(), []
    for stem in libs:
        src = os.path.join(WORK, stem, "res")
        if not os.path.isdir(src):
            continue
        for root, _, files in os.walk(src):
            for f in files:
                if f.endswith(".xml"):
                    text = open(os.path.join(root, f), encoding="utf-8").read()
                    for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', text, re.S):
                        macros[m.group(1)] = m.group(2).strip()
    for stem in libs:
        src = os.path.join(WORK, stem, "res")
        if not os.path.isdir(src):
            continue
        dst = os.path.join(RES_OUT, stem)
        for folder in os.listdir(src):
            m = API30.search(folder)
            if m and int(m.group(1)) >= 30:
                continue
            os.makedirs(os.path.join(dst, folder), exist_ok=True)
            for f in os.listdir(os.path.join(src, folder)):
                path = os.path.join(src, folder, f)
                if not f.endswith(".xml"):
                    shutil.copy(path, os.path.join(dst, folder, f))
                    continue
                text = open(path, encoding="utf-8").read()
                text = fix_xml(text, macros)
                ids.update(re.findall(r'"@\+?id/([A-Za-z0-9_.]+)"', text))
                open(os.path.join(dst, folder, f), "w", encoding="utf-8").write(text)
        if os.path.isdir(dst):
            dirs.append(dst)
    extra = os.path.join(RES_OUT, "_ids", "values")
    os.makedirs(extra)
    with open(os.path.join(extra, "ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "</resources>\n")
    return dirs + [os.path.dirname(extra)]


def fix_xml(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">.*?</macro>\s*', "", text, flags=re.S)
    for _ in range(5):
        text = re.sub(r"@macro/([A-Za-z0-9_]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        seen, lines = set(), []
        for line in m.group(0).split("\n"):
            a = re.search(r'<attr\b[^>]*name="(android:[^"]+)"', line)
            if a:
                if a.group(1) in seen:
                    continue
                seen.add(a.group(1))
                line = re.sub(r'\s*format="[^"]*"', "", line)
            lines.append(line)
        return "\n".join(lines)
    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


def lstar_include():
    """A tiny package named android declaring attr lStar (API 31) at its real id."""
    d = os.path.join(T, "lstar")
    apk = os.path.join(d, "lstar.apk")
    if os.path.exists(apk):
        return apk
    os.makedirs(os.path.join(d, "res", "values"), exist_ok=True)
    open(os.path.join(d, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(d, "res", "values", "attrs.xml"), "w").write(
        '<resources><attr name="lStar" format="float"/>'
        '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    subprocess.check_call(["aapt", "package", "-f", "-x", "-M", os.path.join(d, "AndroidManifest.xml"),
                           "-S", os.path.join(d, "res"), "-F", apk])
    return apk


def link(res_dirs):
    shutil.rmtree(R_OUT, ignore_errors=True)
    os.makedirs(R_OUT)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "--no-version-vectors",
           "-M", os.path.join(BASE, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(BASE, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-I", lstar_include(), "-J", R_OUT, "--output-text-symbols", R_OUT,
            "-F", os.path.join(T, "resources.ap_")]
    subprocess.check_call(cmd)


def read_symbols(path):
    syms = {}
    for line in open(path):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            syms[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return syms


def write_library_r(libs):
    app = read_symbols(os.path.join(R_OUT, "R.txt"))
    per_package = defaultdict(set)
    for stem in libs:
        manifest, rtxt = os.path.join(WORK, stem, "AndroidManifest.xml"), os.path.join(WORK, stem, "R.txt")
        if not (os.path.exists(manifest) and os.path.exists(rtxt)):
            continue
        pkg = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        if pkg != APP_PACKAGE:
            per_package[pkg].update(k for k in read_symbols(rtxt) if k in app)
    shutil.rmtree(GEN, ignore_errors=True)
    for pkg, keys in per_package.items():
        by_type = defaultdict(list)
        for (typ, name) in sorted(keys):
            by_type[typ].append(name)
        out = ["package %s;\n\npublic final class R {" % pkg]
        for typ, names in sorted(by_type.items()):
            out.append("  public static final class %s {" % typ)
            for n in names:
                jtype, value = app[(typ, n)]
                out.append("    public static %s %s = %s;" % (jtype, n, value.replace("{ ", "{").replace(" }", "}")
                                                              if jtype == "int" else "new int[]" + value))
            out.append("  }")
        out.append("}\n")
        d = os.path.join(GEN, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        open(os.path.join(d, "R.java"), "w").write("\n".join(out))


def test_config():
    d = os.path.join(TEST_CLASSES, "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % os.path.join(BASE, "src", "main", "AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % os.path.join(BASE, "src", "main", "assets"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    for d in (CLASSES, TEST_CLASSES, WORK):
        os.makedirs(d, exist_ok=True)
    libraries = lib_order(unpack())
    link(copy_res(libraries))
    write_library_r(libraries)
    test_config()
