#!/usr/bin/env python3
"""AAR steps of the Maven build (Maven cannot open AARs itself).

  aars.py unpack AARS_DIR CLASSES_DIR
      Unzips each AARS_DIR/<artifact>/*.aar beside itself, then the classes.jar and libs/*.jar of
      every AAR into CLASSES_DIR.
  aars.py link MANIFEST APP_RES ASSETS AARS_DIR WORK_DIR GEN_DIR APK EXTRA_PACKAGES
      Copies the res/ of every unpacked AAR into WORK_DIR, rewritten where Debian's aapt (v1) cannot
      read AAPT2-era resources, links them with APP_RES into APK (the resources Robolectric loads),
      writes the app's R.java (and the same R for each comma-separated extra package) into GEN_DIR,
      and for each AAR package an R.java with that AAR's own symbols, valued as in the app's R.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aar_dirs(aars):
    return sorted(os.path.join(aars, d) for d in os.listdir(aars)
                  if os.path.isdir(os.path.join(aars, d))) if os.path.isdir(aars) else []


def unpack(aars, classes):
    os.makedirs(classes, exist_ok=True)
    for folder in aar_dirs(aars):
        for name in os.listdir(folder):
            if name.endswith(".aar"):
                with zipfile.ZipFile(os.path.join(folder, name)) as z:
                    z.extractall(folder)
        jars = [os.path.join(folder, "classes.jar")]
        libs = os.path.join(folder, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry != "META-INF/MANIFEST.MF" and not entry.endswith("/"):
                            z.extract(entry, classes)


def api_level(folder):
    m = re.search(r"-v(\d+)(?:-|$)", folder)
    return int(m.group(1)) if m else 0


def rewrite_values(text, macros):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r"\1/>", text)
    text = re.sub(r"<macro\s+name=\"[^\"]*\">[^<]*</macro>", "", text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]*)"', r'<attr name="\1"', text)
    text = re.sub(r'(<attr\s+name="android:[^"]*")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<dimen\s+name="([^"]*)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'<item name="android:lStar">[^<]*</item>', "", text)
    return text


def rewrite(text, macros, values):
    if values:
        text = rewrite_values(text, macros)
    else:
        text = text.replace('"@id/', '"@+id/')
        text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    return text


def copy_res(src, dest):
    macros = {}
    for root, _, files in os.walk(src):
        for f in files:
            if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                with open(os.path.join(root, f), encoding="utf-8") as h:
                    for m in re.finditer(r'<macro\s+name="([^"]*)">([^<]*)</macro>', h.read()):
                        macros[m.group(1)] = m.group(2).strip()
    for folder in os.listdir(src):
        if api_level(folder) >= 30:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dest, folder, f)
            if f.endswith(".xml"):
                with open(s, encoding="utf-8") as h:
                    text = rewrite(h.read(), macros, folder.startswith("values"))
                with open(d, "w", encoding="utf-8") as h:
                    h.write(text)
            else:
                shutil.copyfile(s, d)


def read_symbols(path):
    """R.txt rows as {(type, name): (java type, value)}, in file order."""
    symbols = {}
    with open(path, encoding="utf-8") as h:
        for line in h:
            parts = line.strip().split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_r(gen, package, symbols):
    by_type = {}
    for (kind, name), (jtype, value) in symbols.items():
        by_type.setdefault(kind, []).append("    public static final %s %s = %s;" % (jtype, name, value))
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as h:
        h.write("/* Written by build/aars.py from the linked resources. */\npackage %s;\n\npublic final class R {\n" % package)
        for kind in sorted(by_type):
            h.write("  public static final class %s {\n%s\n  }\n" % (kind, "\n".join(by_type[kind])))
        h.write("}\n")


def old_support(folder):
    """The pre-AndroidX support library (under Material Dialogs): its resources clash with AndroidX's,
    which define the same names; its R classes take their values from those."""
    man = os.path.join(folder, "AndroidManifest.xml")
    with open(man, encoding="utf-8") as h:
        return re.search(r'package="(android\.support\.|android\.arch\.)', h.read()) is not None


def link(manifest, app_res, assets, aars, work, gen, apk, extra):
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(work)
    os.makedirs(gen)
    libs = []
    for folder in aar_dirs(aars):
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res) and not old_support(folder):
            dest = os.path.join(work, os.path.basename(folder))
            copy_res(res, dest)
            libs.append((folder, dest))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-J", gen, "-F", apk, "--output-text-symbols", work]
    if extra:
        cmd += ["--extra-packages", extra.replace(",", ":")]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for res in [app_res] + [d for _, d in libs]:
        if os.path.isdir(res):
            cmd += ["-S", res]
    subprocess.run(cmd, check=True)
    app = read_symbols(os.path.join(work, "R.txt"))
    packages = {}
    for folder, _ in libs + [(f, None) for f in aar_dirs(aars)]:
        rtxt = os.path.join(folder, "R.txt")
        man = os.path.join(folder, "AndroidManifest.xml")
        if not (os.path.isfile(rtxt) and os.path.isfile(man)):
            continue
        with open(man, encoding="utf-8") as h:
            package = re.search(r'package="([^"]+)"', h.read()).group(1)
        own = packages.setdefault(package, {})
        for key in read_symbols(rtxt):
            if key in app:
                own[key] = app[key]
    for package, symbols in packages.items():
        if symbols and package != "fr.synonia.nrj":
            write_r(gen, package, symbols)


if __name__ == "__main__":
    if sys.argv[1] == "unpack":
        unpack(*sys.argv[2:4])
    else:
        link(*sys.argv[2:10])
