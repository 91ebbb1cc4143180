#!/usr/bin/env python3
"""Puts the AAR libraries on the class paths and links the app's resources with Debian's aapt (aapt1).

Run by Maven (generate-sources) with the android-all jar's path as its argument:
- each AAR's classes.jar and libs/*.jar are unpacked into target/classes (test AARs into target/test-classes);
- src/main/res is linked with every AAR's res/ into target/resources.ap_, the app's ids pinned to the values of the
  committed R.java (only what res/ holds is pinned); the libraries' R classes are compiled into target/classes;
- target/test-classes/com/android/tools/test_config.properties tells Robolectric where the manifest and resources are.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
WORK = os.path.join(TARGET, "res-build")
AAR_DIR = os.path.join(TARGET, "aar")
APP_RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src/main/java/com/ixtenor/parent/R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APK = os.path.join(TARGET, "resources.ap_")
ANDROID_ALL = sys.argv[1]


def files_under(d):
    for base, _, names in os.walk(d):
        for n in names:
            yield os.path.join(base, n)


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def up_to_date():
    if not os.path.exists(APK):
        return False
    inputs = [MANIFEST, R_JAVA, os.path.abspath(__file__)] + list(files_under(APP_RES)) + list(files_under(AAR_DIR))
    return all(os.path.getmtime(p) < os.path.getmtime(APK) for p in inputs)


def unpack_classes(aar, dest, z):
    jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
    for name in jars:
        jar = os.path.join(WORK, "jars", os.path.basename(aar) + "-" + name.replace("/", "_"))
        os.makedirs(os.path.dirname(jar), exist_ok=True)
        with open(jar, "wb") as f:
            f.write(z.read(name))
        with zipfile.ZipFile(jar) as j:
            for entry in j.namelist():
                if entry.endswith("/") or entry.endswith("module-info.class") or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", entry):
                    continue
                j.extract(entry, dest)


def unpack_libraries():
    """Returns [(res dir, manifest package, has R entries)] for every AAR."""
    libs = []
    for scope, dest in (("compile", "classes"), ("runtime", "classes"), ("test", "test-classes")):
        for aar in sorted(glob.glob(os.path.join(AAR_DIR, scope, "*.aar"))):
            with zipfile.ZipFile(aar) as z:
                unpack_classes(aar, os.path.join(TARGET, dest), z)
                package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
                names = z.namelist()
                has_r = "R.txt" in names and z.read("R.txt").strip() != b""
                res = os.path.join(WORK, "libs", os.path.basename(aar)[:-4])
                for n in names:
                    if n.startswith("res/") and not n.endswith("/"):
                        z.extract(n, res)
                if os.path.isdir(os.path.join(res, "res")):
                    libs.append((os.path.join(res, "res"), package, has_r))
                elif has_r:
                    libs.append((None, package, has_r))
    return libs


def rewrite_for_aapt1(res_dirs):
    """aapt1 predates some forms the libraries use: rewrite them in the copies only."""
    macros = {}
    values = [p for d in res_dirs for p in glob.glob(os.path.join(d, "values*", "*.xml"))]
    for p in values:
        for name, body in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', read(p)):
            macros[name] = body.strip()
    for d in res_dirs:
        for p in files_under(d):
            if not p.endswith(".xml"):
                continue
            text = orig = read(p)
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r"<attr \1", text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
            if text != orig:
                write(p, text)


def declared_ids(res_dirs):
    ids = set()
    for d in res_dirs:
        for p in files_under(d):
            if p.endswith(".xml"):
                ids.update(re.findall(r"@\+id/([\w.]+)", read(p)))
    return ids


def framework_extension(res_dirs):
    """Framework names newer than the Debian framework-res (API 29) get their SDK 35 ids in a tiny package."""
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    known = set(re.findall(r"spec resource 0x\w+ android:(\w+/\w+):", dump))
    used = set()
    for d in res_dirs + [MANIFEST]:
        for p in [d] if d == MANIFEST else files_under(d):
            if not p.endswith(".xml"):
                continue
            text = read(p)
            used.update("attr/" + n for n in re.findall(r'\sandroid:(\w+)\s*=', text))
            used.update("attr/" + n for n in re.findall(r'name="android:(\w+)"', text))
            used.update(re.findall(r"[?@]android:(\w+/\w+)", text))
            used.update("attr/" + n for n in re.findall(r"\?android:(\w+)[\"<\s]", text))
    missing = sorted(u for u in used - known if not u.startswith("id/"))
    if not missing:
        return None
    ids = {}
    for rtype in sorted({m.split("/")[0] for m in missing}):
        out = subprocess.run(["javap", "-constants", "-cp", ANDROID_ALL, "android.R$" + rtype],
                             capture_output=True, text=True, check=True).stdout
        for name, value in re.findall(r"int (\w+) = (-?\d+);", out):
            ids[rtype + "/" + name] = int(value)
    ext = os.path.join(WORK, "fwext")
    decl, public = [], []
    for m in missing:
        rtype, name = m.split("/")
        if m not in ids:
            continue
        decl.append('<attr name="%s" format="float|reference|color|dimension|boolean|integer|string|enum|flags"/>' % name
                    if rtype == "attr" else '<item type="%s" name="%s">#00000000</item>' % (rtype, name)
                    if rtype == "color" else '<item type="%s" name="%s"/>' % (rtype, name))
        public.append('<public type="%s" name="%s" id="0x%08x"/>' % (rtype, name, ids[m]))
    write(os.path.join(ext, "res/values/values.xml"), "<resources>\n%s\n%s\n</resources>\n" % ("\n".join(decl), "\n".join(public)))
    write(os.path.join(ext, "AndroidManifest.xml"), '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    apk = os.path.join(ext, "fwext.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(ext, "AndroidManifest.xml"),
                    "-S", os.path.join(ext, "res"), "-F", apk], check=True, capture_output=True)
    return apk


def pin_app_ids(app_copy):
    """A values/public.xml giving every R.java resource that res/ holds its committed id."""
    defined = {}
    for p in files_under(app_copy):
        rel = os.path.relpath(p, app_copy).split(os.sep)
        kind = rel[0].split("-")[0]
        if kind != "values":
            defined.setdefault(kind, set()).add(rel[-1].split(".")[0])
            continue
        text = read(p)
        for tag, name in re.findall(r"<(color|dimen|string|style|bool|integer|array|string-array)\s+name=\"([^\"]+)\"", text):
            defined.setdefault(tag, set()).add(name.replace(".", "_"))
        for rtype, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
            defined.setdefault(rtype, set()).add(name)
    defined.setdefault("id", set()).update(declared_ids([app_copy]))
    xml_names = {}
    for p in glob.glob(os.path.join(app_copy, "values*", "*.xml")):
        for name in re.findall(r'<style\s+name="([^"]+)"', read(p)):
            xml_names[name.replace(".", "_")] = name
    pins, rtype = [], None
    for line in read(R_JAVA).splitlines():
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            rtype = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m and m.group(1) in defined.get(rtype, ()):
            pins.append((rtype, xml_names.get(m.group(1), m.group(1)) if rtype == "style" else m.group(1), m.group(2).lower()))
    write(os.path.join(app_copy, "values", "zz_public.xml"), "<resources>\n%s\n</resources>\n" % "\n".join(
        '    <public type="%s" name="%s" id="%s"/>' % p for p in pins))
    return pins


def main():
    if up_to_date():
        print("resources: up to date")
        return
    shutil.rmtree(WORK, ignore_errors=True)
    os.makedirs(WORK)
    libs = unpack_libraries()
    lib_res = [r for r, _, _ in libs if r]
    app_copy = os.path.join(WORK, "app", "res")
    shutil.copytree(APP_RES, app_copy)
    rewrite_for_aapt1(lib_res)
    pins = pin_app_ids(app_copy)
    overlay = os.path.join(WORK, "ids", "res")
    write(os.path.join(overlay, "values", "ids.xml"), "<resources>\n%s\n</resources>\n" % "\n".join(
        '    <item type="id" name="%s"/>' % i for i in sorted(declared_ids(lib_res + [app_copy]))))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", MANIFEST, "-I", FRAMEWORK]
    fwext = framework_extension(lib_res + [app_copy])
    if fwext:
        cmd += ["-I", fwext]
    gen = os.path.join(WORK, "gen")
    os.makedirs(gen)
    for d in [app_copy] + lib_res + [overlay]:
        cmd += ["-S", d]
    extra = sorted({p for _, p, has_r in libs if has_r and p != "com.ixtenor.parent"})
    cmd += ["-J", gen, "--extra-packages", ":".join(extra), "-F", APK]
    done = subprocess.run(cmd, capture_output=True, text=True)
    if done.returncode != 0:
        sys.exit("aapt failed:\n" + done.stderr)
    generated = read(os.path.join(gen, "com/ixtenor/parent/R.java"))
    for rtype, name, value in pins:
        block = re.search(r"public static final class %s \{(.*?)\n    \}" % rtype, generated, re.S).group(1)
        got = re.search(r"public static int %s=(0x\w+);" % re.escape(name.replace(".", "_")), block)
        if not got or got.group(1).lower() != value:
            sys.exit("resources: %s/%s got %s, R.java says %s" % (rtype, name, got and got.group(1), value))
    os.remove(os.path.join(gen, "com/ixtenor/parent/R.java"))
    sources = [p for p in files_under(gen) if p.endswith(".java")]
    subprocess.run(["javac", "-nowarn", "-d", os.path.join(TARGET, "classes"), "-encoding", "UTF-8"] + sources, check=True)
    write(os.path.join(TARGET, "test-classes/com/android/tools/test_config.properties"),
          "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ixtenor.parent\n" % (MANIFEST, APK))
    print("resources: %d pinned ids, %d library packages" % (len(pins), len(extra)))


main()
