#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml and ../shared/BUILD.md).

1. Wipes what an earlier build left (classes, kapt output, generated R, the included sources).
2. Copies src/main/java, less the pom's exclude list (argv[1], one path a line), to target/src-included.
3. Unpacks each AAR: classes.jar and libs/*.jar into target/classes (test AARs into target/test-classes);
   its res/ rewritten for Debian's aapt v1.
4. Runs aapt over the app's resources and the AARs' into R for every package, and a resource apk,
   then copies the manifest for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = 0x01010647
PROJECT_PACKAGES = ["ru.telrolio.core_lib", "ru.telrolio.jkh_lib", "ru.telrolio.mod_accs", "ru.telrolio.mod_charge",
                    "ru.telrolio.mod_fb_auth", "ru.telrolio.mod_login", "ru.telrolio.mod_menu", "ru.telrolio.mod_news",
                    "ru.telrolio.mod_notifications", "ru.telrolio.mod_pay", "ru.telrolio.mod_request",
                    "ru.telrolio.mod_service", "ru.telrolio.mod_sync_acc", "ru.telrolio.mod_transactions",
                    "ru.telrolio.mod_user", "com.telrolio.mod_asb_area"]


def wipe():
    for d in ["classes", "test-classes", "generated-sources/r", "generated-sources/kapt", "generated-sources/kaptStubs",
              "kapt-classes", "src-included", "aar-x", "android"]:
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
    for f in glob.glob(os.path.join(T, "kaptStubs*")) + glob.glob(os.path.join(T, "kotlin-ic*")):
        shutil.rmtree(f, ignore_errors=True)


def include_sources(excludes):
    src = os.path.join(ROOT, "src/main/java")
    dst = os.path.join(T, "src-included")
    left = set(excludes)
    for d, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), src)
            hit = [e for e in excludes if rel == e or e.endswith("/") and rel.startswith(e)]
            if hit:
                left.difference_update(hit)
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(d, f), os.path.join(dst, rel))
    if left:
        sys.exit("exclude list names files that do not exist: %s" % sorted(left))


def unpack_classes(jar, out):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith("/") or n.startswith("META-INF/") and n.endswith((".SF", ".RSA", ".DSA")):
                continue
            z.extract(n, out)


def rewrite_res(res_dir):
    for path in glob.glob(os.path.join(res_dir, "**", "*.xml"), recursive=True):
        with open(path, encoding="utf-8") as fh:
            s = fh.read()
        o = s
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', s)
            s = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', s)
            s = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", s)
            s = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", s)
        else:
            s = s.replace('"@id/', '"@+id/')
            s = re.sub(r'\s*android:lStar="[^"]*"', "", s)
        if s != o:
            with open(path, "w", encoding="utf-8") as fh:
                fh.write(s)


def unpack_aars():
    res_dirs, packages = [], []
    main = set(os.path.basename(a) for a in glob.glob(os.path.join(T, "aars", "*.aar")))
    for kind, pattern, out in [("main", "aars", "classes"), ("test", "test-aars", "test-classes")]:
        for aar in sorted(glob.glob(os.path.join(T, pattern, "*.aar"))):
            name = os.path.basename(aar)
            if kind == "test" and name in main:
                continue
            x = os.path.join(T, "aar-x", name[:-4])
            with zipfile.ZipFile(aar) as z:
                z.extractall(x)
            classes_out = os.path.join(T, out)
            for jar in [os.path.join(x, "classes.jar")] + glob.glob(os.path.join(x, "libs", "*.jar")):
                if os.path.exists(jar):
                    unpack_classes(jar, classes_out)
            res = os.path.join(x, "res")
            if kind == "main" and os.path.isdir(res) and any(os.scandir(res)):
                rewrite_res(res)
                res_dirs.append(res)
                m = re.search(r'package="([^"]+)"', open(os.path.join(x, "AndroidManifest.xml"), encoding="utf-8").read())
                packages.append(m.group(1))
    shutil.rmtree(os.path.join(T, "aars"), ignore_errors=True)
    shutil.rmtree(os.path.join(T, "test-aars"), ignore_errors=True)
    return res_dirs, packages


def fix_lstar(rdir):
    """Puts android.R.attr.lStar back into each R's ColorStateListItem styleable (aapt v1 lacks it)."""
    for path in glob.glob(os.path.join(rdir, "**", "R.java"), recursive=True):
        s = open(path, encoding="utf-8").read()
        m = re.search(r"public static final int\[\] ColorStateListItem\s*=\s*\{([^}]*)\};", s)
        if not m:
            continue
        vals = [int(v.strip(), 16) for v in m.group(1).split(",") if v.strip()]
        pos = sum(1 for v in vals if v < LSTAR)
        vals.insert(pos, LSTAR)
        s = s.replace(m.group(0), "public static final int[] ColorStateListItem={\n            %s\n        };"
                      % ", ".join("0x%08x" % v for v in vals))

        def shift(mm):
            i = int(mm.group(2))
            return "%s%d;" % (mm.group(1), i + 1 if i >= pos else i)
        s = re.sub(r"(public static (?:final )?int ColorStateListItem_\w+\s*=\s*)(\d+);", shift, s)
        s = s.replace("public static final int ColorStateListItem_alpha",
                      "public static final int ColorStateListItem_android_lStar=%d;\n        public static final int ColorStateListItem_alpha" % pos, 1)
        open(path, "w", encoding="utf-8").write(s)


def aapt(res_dirs, packages):
    rdir = os.path.join(T, "generated-sources/r")
    os.makedirs(rdir, exist_ok=True)
    os.makedirs(os.path.join(T, "android"), exist_ok=True)
    manifest = os.path.join(ROOT, "src/main/AndroidManifest.xml")
    extra = [p for p in dict.fromkeys(packages + PROJECT_PACKAGES) if p != "ru.telrolio.asb"]
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["--extra-packages", ":".join(extra), "-J", rdir, "-F", os.path.join(T, "android/resources.apk")]
    subprocess.run(cmd, check=True)
    fix_lstar(rdir)
    shutil.copy(manifest, os.path.join(T, "android/AndroidManifest.xml"))


def main():
    excludes = [e.strip() for e in (sys.argv[1] if len(sys.argv) > 1 else "").split() if e.strip()]
    wipe()
    include_sources(excludes)
    res_dirs, packages = unpack_aars()
    aapt(res_dirs, packages)


if __name__ == "__main__":
    main()
