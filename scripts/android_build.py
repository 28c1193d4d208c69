#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AndroidX / Material AARs on the class path and
compiles the resources with Debian's aapt v1 into the resource apk that Robolectric loads.

- target/aars/main/*.aar: classes into target/classes, res/ rewritten for aapt v1 into target/aar-res.
- target/aars/test/*.aar that are test-only: classes into target/test-classes.
- aapt links the app's res/ with the libraries' res/ against framework-res.apk (API 29) and writes the
  library R.java files into target/generated-sources/aapt (the app's own R.java is committed).
- target/test-classes/com/android/tools/test_config.properties tells Robolectric where all this is.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
from pathlib import Path

BASE = Path(__file__).resolve().parent.parent
TARGET = BASE / "target"
CLASSES = TARGET / "classes"
TEST_CLASSES = TARGET / "test-classes"
AAR_RES = TARGET / "aar-res"
GEN = TARGET / "generated-sources" / "aapt"
APK = TARGET / "android" / "resources.ap_"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.bralavik.ordering"
# The committed androidx.fragment.R stays; its generated twin would clash with it.
SKIP_R_PACKAGES = {APP_PACKAGE, "androidx.fragment"}


def unzip_jars(aar: zipfile.ZipFile, dest: Path):
    for name in aar.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            data = aar.read(name)
            tmp = TARGET / "android" / "tmp.jar"
            tmp.write_bytes(data)
            with zipfile.ZipFile(tmp) as jar:
                for entry in jar.namelist():
                    if entry.startswith("META-INF/") and not entry.startswith("META-INF/services/"):
                        continue
                    if entry.endswith("/"):
                        continue
                    out = dest / entry
                    out.parent.mkdir(parents=True, exist_ok=True)
                    out.write_bytes(jar.read(entry))
            tmp.unlink()


def manifest_package(aar: zipfile.ZipFile) -> str:
    text = aar.read("AndroidManifest.xml").decode("utf-8")
    return re.search(r'package="([^"]+)"', text).group(1)


MACRO_RE = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)
ID_RE = re.compile(r'<id\s+name="([^"]+)"\s*/>')
FRACTION_RE = re.compile(r'<dimen\s+name="([^"]+)"\s*>\s*(-?[\d.]+%p?)\s*</dimen>')
STYLEABLE_RE = re.compile(r'(<declare-styleable.*?</declare-styleable>)', re.S)
ANDROID_ATTR_FORMAT_RE = re.compile(r'<attr\s+(?:format="[^"]*"\s+)?(name="android:[^"]+")(?:\s+format="[^"]*")?')
NAME_RE = re.compile(r'<(\w+)\s+(?:type="(\w+)"\s+)?name="([^"]+)"(?:\s+type="(\w+)")?')
# API 30+ framework attributes that aapt v1 linking against API 29 does not know.
NEW_ANDROID_ATTRS = ["lStar"]


def extract_res(aar: zipfile.ZipFile, dest: Path, macros: dict):
    for name in aar.namelist():
        if not name.startswith("res/") or name.endswith("/"):
            continue
        folder = name.split("/")[1]
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) >= 30:
            continue
        out = dest / name
        out.parent.mkdir(parents=True, exist_ok=True)
        out.write_bytes(aar.read(name))
        if name.endswith(".xml") and folder.startswith("values"):
            for mname, body in MACRO_RE.findall(out.read_text("utf-8")):
                macros[mname] = body.strip()


def defined_names(text: str):
    for m in NAME_RE.finditer(text):
        kind = m.group(2) or m.group(4) if m.group(1) == "item" else m.group(1)
        yield kind, m.group(3)


def fix_values(text: str, macros: dict) -> str:
    text = MACRO_RE.sub("", text)
    text = ID_RE.sub(r'<item type="id" name="\1"/>', text)
    text = FRACTION_RE.sub(r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = STYLEABLE_RE.sub(lambda m: ANDROID_ATTR_FORMAT_RE.sub(r"<attr \1", m.group(1)), text)
    for attr in NEW_ANDROID_ATTRS:
        text = text.replace(f'<attr name="android:{attr}"', f'<attr name="android_{attr}"')
        text = text.replace(f'name="android:{attr}"', f'name="android_{attr}"')
    return expand_macros(text, macros)


def expand_macros(text: str, macros: dict) -> str:
    for _ in range(5):
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def fix_other(text: str, macros: dict) -> str:
    text = text.replace('"@id/', '"@+id/')
    for attr in NEW_ANDROID_ATTRS:
        text = re.sub(rf'\s+android:{attr}="[^"]*"', "", text)
    return expand_macros(text, macros)


def names_defined_in(res_dirs):
    """Every resource name that the kept values folders define."""
    defined = set()
    for res in res_dirs:
        for f in res.glob("values*/*.xml"):
            for t, n in defined_names(f.read_text("utf-8")):
                defined.add(n)
    return defined


def main():
    for d in (AAR_RES, GEN, TARGET / "android"):
        shutil.rmtree(d, ignore_errors=True)
        d.mkdir(parents=True, exist_ok=True)
    main_aars = sorted((TARGET / "aars" / "main").glob("*.aar"))
    main_names = {a.name for a in main_aars}
    test_aars = [a for a in sorted((TARGET / "aars" / "test").glob("*.aar")) if a.name not in main_names]

    macros = {}
    res_dirs = []
    packages = []
    dropped = {}
    for path in main_aars:
        with zipfile.ZipFile(path) as aar:
            unzip_jars(aar, CLASSES)
            names = aar.namelist()
            if any(n.startswith("res/") and not n.endswith("/") for n in names):
                dest = AAR_RES / path.stem
                extract_res(aar, dest, macros)
                res_dirs.append(dest / "res")
                for n in names:
                    folder = n.split("/")[1] if n.startswith("res/values") else ""
                    m = re.search(r"-v(\d+)", folder)
                    if m and int(m.group(1)) >= 30 and n.endswith(".xml"):
                        for t, name in defined_names(aar.read(n).decode("utf-8")):
                            dropped.setdefault(name, t)
            if "R.txt" in names and aar.read("R.txt").strip():
                pkg = manifest_package(aar)
                if pkg not in SKIP_R_PACKAGES and pkg not in packages:
                    packages.append(pkg)
    for path in test_aars:
        with zipfile.ZipFile(path) as aar:
            unzip_jars(aar, TEST_CLASSES)

    for res in res_dirs:
        for f in res.rglob("*.xml"):
            text = f.read_text("utf-8")
            fixed = fix_values(text, macros) if f.parent.name.startswith("values") else fix_other(text, macros)
            if fixed != text:
                f.write_text(fixed, "utf-8")

    # Stub the names that only the dropped folders define.
    kept = names_defined_in(res_dirs)
    stubs = [f'<attr name="android_{attr}" format="float"/>' for attr in NEW_ANDROID_ATTRS]
    for name, t in sorted(dropped.items()):
        if name in kept:
            continue
        if t == "color":
            stubs.append(f'<color name="{name}">#00000000</color>')
        elif t == "dimen":
            stubs.append(f'<dimen name="{name}">0dp</dimen>')
        elif t == "string":
            stubs.append(f'<string name="{name}"></string>')
        elif t == "bool":
            stubs.append(f'<bool name="{name}">false</bool>')
        elif t == "integer":
            stubs.append(f'<integer name="{name}">0</integer>')
        elif t == "style":
            stubs.append(f'<style name="{name}"/>')
    if res_dirs:
        stub_file = res_dirs[-1] / "values" / "zz_dropped_stubs.xml"
        stub_file.parent.mkdir(parents=True, exist_ok=True)
        stub_file.write_text("<resources>\n" + "\n".join(stubs) + "\n</resources>\n", "utf-8")

    # Material first, so its values win over appcompat's and core's on duplicates.
    def order(res: Path):
        name = res.parent.name
        for i, key in enumerate(["material", "appcompat", "constraintlayout"]):
            if name.startswith(key):
                return i
        return 10 if name.startswith("core-") else 5
    res_dirs.sort(key=order)

    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", str(BASE / "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", str(BASE / "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", str(res)]
    cmd += ["-A", str(BASE / "src/main/assets"), "-F", str(APK), "-J", str(GEN),
            "--extra-packages", ":".join(packages)]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)
    for pkg in SKIP_R_PACKAGES:
        r = GEN / pkg.replace(".", "/") / "R.java"
        if r.exists():
            r.unlink()

    TEST_CLASSES.mkdir(parents=True, exist_ok=True)
    config = TEST_CLASSES / "com/android/tools/test_config.properties"
    config.parent.mkdir(parents=True, exist_ok=True)
    config.write_text(
        f"android_merged_manifest={BASE / 'src/main/AndroidManifest.xml'}\n"
        f"android_resource_apk={APK}\n"
        f"android_custom_package={APP_PACKAGE}\n", "utf-8")


if __name__ == "__main__":
    main()
