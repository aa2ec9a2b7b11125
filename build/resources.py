#!/usr/bin/env python3
"""Android resource step of the Maven build (generate-sources).

Unpacks the AAR libraries that Maven resolved (target/aars-*.txt), puts their classes on the
class paths, compiles src/main/res with the libraries' resources through Debian's aapt v1
into target/resources.ap_, generates the library R classes, checks that the committed
R.java ids equal the compiled table's and writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = sys.argv[2] if len(sys.argv) > 2 else os.path.join(BASE, "target")
APP_RES = os.path.join(BASE, "src/main/res")
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
APP_R = os.path.join(BASE, "src/main/java/com/example/relebot/R.java")
APP_PKG = "com.example.relebot"


def aar_list(name):
    text = open(os.path.join(T, name)).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar = os.path.join(T, "jar.tmp")
                with open(jar, "wb") as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(jar) as j:
                    for c in j.namelist():
                        if c.endswith(".class") or c.endswith(".kotlin_module"):
                            j.extract(c, dest)
                os.remove(jar)


def fix_values(text):
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r"\1/>", text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>',
                  r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)

    def styleable(m):
        seen = set()

        def attr(a):
            name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
            if name in seen:
                return ""
            seen.add(name)
            return re.sub(r'\s+format="[^"]*"', "", a.group(0)) if name.startswith("android:") else a.group(0)

        return re.sub(r"<attr\b[^>]*?/>|<attr\b[^>]*>.*?</attr>", attr, m.group(0), flags=re.S)

    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


def copy_library_res(src, dest, macros):
    for folder in os.listdir(src):
        v = re.search(r"-v(\d+)$", folder)
        if v and int(v.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            target = os.path.join(dest, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, target)
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = fix_values(text)
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            with open(target, "w", encoding="utf-8") as f:
                f.write(text)


def r_ids(path):
    ids, kind = {}, None
    for line in open(path):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and kind:
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def defined_app_resources():
    names = set()
    for folder in os.listdir(APP_RES):
        kind = folder.split("-")[0]
        for name in os.listdir(os.path.join(APP_RES, folder)):
            path = os.path.join(APP_RES, folder, name)
            if kind != "values":
                names.add((kind, name.split(".")[0]))
                continue
            for m in re.finditer(r'<(\w[\w-]*)\s+(?:type="(\w+)"\s+)?name="([^"]+)"', open(path).read()):
                tag, typ, name2 = m.groups()
                kind2 = typ or {"declare-styleable": "styleable", "string-array": "array",
                                "integer-array": "array"}.get(tag, tag)
                if tag != "public":
                    names.add((kind2, name2))
            for m in re.finditer(r'<item\s+name="([^"]+)"\s+type="(\w+)"', open(path).read()):
                names.add((m.group(2), m.group(1)))
    return names


def library_name(libs, kind):
    for d in libs:
        res = os.path.join(d, "res-fixed")
        for folder in sorted(os.listdir(res)) if os.path.isdir(res) else []:
            if folder.split("-")[0] == kind:
                return os.listdir(os.path.join(res, folder))[0].split(".")[0]
            if folder == "values":
                for name in os.listdir(os.path.join(res, folder)):
                    text = open(os.path.join(res, folder, name)).read()
                    m = re.search(r'<(?:%s|item type="%s")[^>]* name="([^"]+)"' % (kind, kind), text)
                    if m:
                        return m.group(1)


def main():
    runtime, test = aar_list("aars-runtime.txt"), aar_list("aars-test.txt")
    stamp = os.path.join(T, "aars.stamp")
    key = "\n".join(["kotlin_module"] + runtime + ["--"] + test)
    if not os.path.exists(stamp) or open(stamp).read() != key:
        for d in ("classes", "test-classes", "aars"):
            shutil.rmtree(os.path.join(T, d), ignore_errors=True)
        for aar in runtime:
            unpack_classes(aar, os.path.join(T, "classes"))
        for aar in test:
            if aar not in runtime:
                unpack_classes(aar, os.path.join(T, "test-classes"))
        macros, unpacked = {}, []
        for i, aar in enumerate(runtime):
            d = os.path.join(T, "aars", "%02d" % i)
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
            unpacked.append(d)
            for path in [os.path.join(d, "res/values/values.xml")]:
                if os.path.exists(path):
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(path).read()):
                        macros[m.group(1)] = m.group(2)
        for d in unpacked:
            if os.path.isdir(os.path.join(d, "res")):
                copy_library_res(os.path.join(d, "res"), os.path.join(d, "res-fixed"), macros)
                for values in [os.path.join(d, "res-fixed/values/values.xml")]:
                    if os.path.exists(values):
                        text = open(values).read()
                        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
                        open(values, "w").write(text)
        open(stamp, "w").write(key)

    libs = sorted(os.path.join(T, "aars", d) for d in os.listdir(os.path.join(T, "aars")))
    packages, lib_ids, lib_types = [], set(), set()
    for d in libs:
        rtxt = os.path.join(d, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml")).read()).group(1)
            if pkg not in packages:
                packages.append(pkg)
            for line in open(rtxt):
                parts = line.split()
                if len(parts) >= 3 and parts[1] != "styleable":
                    lib_types.add(parts[1])
                    if parts[1] == "id":
                        lib_ids.add(parts[2])

    # App resources: the committed public.xml pins R.java's ids; entries not yet defined are left out.
    app_ids = r_ids(APP_R)
    defined = defined_app_resources()
    staged = os.path.join(T, "app-res")
    shutil.rmtree(staged, ignore_errors=True)
    shutil.copytree(APP_RES, staged)
    public = os.path.join(staged, "values/public.xml")
    pinned_types = set()
    if os.path.exists(public):
        lines = []
        for line in open(public):
            m = re.search(r'<public type="(\w+)" name="([^"]+)"', line)
            if m and m.group(1) != "id" and (m.group(1), m.group(2)) not in defined:
                continue
            if m:
                pinned_types.add(m.group(1))
            lines.append(line)
        open(public, "w").write("".join(lines))

    # Generated: every library id declared (aapt v1 and forward @id refs), library-only types pinned.
    gen = os.path.join(T, "gen-res/values")
    os.makedirs(gen, exist_ok=True)
    used = {v >> 16 & 0xff for v in app_ids.values()}
    free = [t for t in range(3, 0x40) if t not in used]
    pins = []
    for kind in sorted(lib_types - pinned_types - {"attr", "id"}):
        pins.append('  <public type="%s" name="%s" id="0x7f%02x0000"/>' % (kind, library_name(libs, kind), free.pop(0)))
    with open(os.path.join(gen, "library.xml"), "w") as f:
        f.write("<resources>\n%s\n%s\n</resources>\n" % (
            "\n".join('  <item type="id" name="%s"/>' % i for i in sorted(lib_ids)), "\n".join(pins)))

    rgen = os.path.join(T, "r-gen")
    shutil.rmtree(rgen, ignore_errors=True)
    os.makedirs(rgen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
           "-S", staged, "-S", os.path.dirname(gen)]
    for d in libs:
        if os.path.isdir(os.path.join(d, "res-fixed")):
            cmd += ["-S", os.path.join(d, "res-fixed")]
    cmd += ["-J", rgen, "--extra-packages", ":".join(packages), "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)

    out = os.path.join(T, "generated-sources/r")
    shutil.rmtree(out, ignore_errors=True)
    for root, _, files in os.walk(rgen):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), rgen)
            if rel != os.path.join(*APP_PKG.split("."), "R.java"):
                os.makedirs(os.path.dirname(os.path.join(out, rel)), exist_ok=True)
                shutil.copyfile(os.path.join(root, name), os.path.join(out, rel))

    table = r_ids(os.path.join(rgen, *APP_PKG.split("."), "R.java"))
    wrong = ["%s.%s: R.java 0x%08x, table 0x%08x" % (k, n, v, table[(k, n)])
             for (k, n), v in sorted(app_ids.items()) if (k, n) in table and table[(k, n)] != v]
    missing = sorted("%s.%s" % kn for kn in app_ids if kn not in table)
    if missing:
        print("R.java ids not yet defined (%d): %s" % (len(missing), " ".join(missing)))
    if wrong:
        sys.exit("R.java ids differ from the compiled resource table:\n" + "\n".join(wrong))

    assets = os.path.join(T, "assets")
    os.makedirs(assets, exist_ok=True)
    cfg = os.path.join(T, "test-classes/com/android/tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n"
                "android_custom_package=%s\n" % (MANIFEST, assets, os.path.join(T, "resources.ap_"), APP_PKG))


main()
