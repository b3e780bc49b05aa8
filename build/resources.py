#!/usr/bin/env python3
"""Packages res/ and the manifest with Debian's aapt into the resource APK that Robolectric loads.

aapt always numbers the type attr first (0x7f01); R.java has no attr, so the empty attr type is
dropped from resources.arsc and every other type id moves down by one. The ids are then compared
with R.java and the build fails on a difference.
usage: resources.py BASEDIR OUTPUT.apk [VERSION_CODE VERSION_NAME]
"""
import re, struct, subprocess, sys, zipfile, os

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def u16(b, o): return struct.unpack_from("<H", b, o)[0]
def u32(b, o): return struct.unpack_from("<I", b, o)[0]


def drop_attr(arsc):
    pool = u32(arsc, 12 + 4)  # size of the global string pool after the 12-byte table header
    pkg = 12 + pool
    type_strings, key_strings = u32(arsc, pkg + 268), u32(arsc, pkg + 276)
    ts = pkg + type_strings
    count, flags, start = u32(arsc, ts + 8), u32(arsc, ts + 16), u32(arsc, ts + 20)
    assert flags & 0x100, "type strings must be UTF-8"
    names = []
    for i in range(count):
        o = ts + start + u32(arsc, ts + 28 + 4 * i)
        names.append(arsc[o + 2:o + 2 + arsc[o + 1]])
    assert names[0] == b"attr", "first type is not attr"
    names = names[1:]
    data = b"".join(bytes((len(n), len(n))) + n + b"\0" for n in names)
    data += b"\0" * (-len(data) % 4)
    head = 28 + 4 * len(names)
    offsets, o = [], 0
    for n in names:
        offsets.append(o); o += len(n) + 3
    new_pool = struct.pack("<HHIIIIII", 1, 28, head + len(data), len(names), 0, 0x100, head, 0)
    new_pool += b"".join(struct.pack("<I", x) for x in offsets) + data
    old_pool_size = u32(arsc, ts + 4)
    chunks = pkg + key_strings + u32(arsc, pkg + key_strings + 4)
    rest, o = bytearray(), chunks
    end = pkg + u32(arsc, pkg + 4)
    while o < end:
        ctype, size = u16(arsc, o), u32(arsc, o + 4)
        chunk = bytearray(arsc[o:o + size])
        if ctype in (0x0201, 0x0202):
            if chunk[8] == 1:
                assert ctype == 0x0202 and u32(chunk, 12) == 0, "attr type is not empty"
                o += size; continue
            chunk[8] -= 1
        rest += chunk; o += size
    header = bytearray(arsc[pkg:ts])
    keys = arsc[ts + old_pool_size:chunks]
    struct.pack_into("<I", header, 276, type_strings + len(new_pool))
    struct.pack_into("<I", header, 272, len(names))
    package = bytes(header) + new_pool + keys + bytes(rest)
    package = package[:4] + struct.pack("<I", len(package)) + package[8:]
    table = bytearray(arsc[:pkg]) + package
    struct.pack_into("<I", table, 4, len(table))
    return bytes(table)


def main():
    base, out = sys.argv[1], sys.argv[2]
    raw = out + ".unpatched"
    cmd = ["aapt", "package", "-f", "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(base, "src/main/res"), "-I", FRAMEWORK, "-F", raw]
    if len(sys.argv) > 3:
        cmd += ["--replace-version", "--version-code", sys.argv[3], "--version-name", sys.argv[4]]
    subprocess.run(cmd, check=True)
    with zipfile.ZipFile(raw) as source, zipfile.ZipFile(out, "w") as target:
        for item in source.infolist():
            data = source.read(item.filename)
            if item.filename == "resources.arsc":
                data = drop_attr(data)
            target.writestr(item, data)
    os.remove(raw)
    dump = subprocess.run(["aapt", "dump", "resources", out], check=True,
                          capture_output=True, text=True).stdout
    built = {(t, n): int(i, 16) for i, t, n in
             re.findall(r"resource 0x([0-9a-f]+) de\.belroro\.mobile:(\w+)/(\w+)", dump)}
    source = open(os.path.join(base, "src/main/java/de/belroro/mobile/R.java")).read()
    wanted = {(t, n): int(v) for t, body in re.findall(r"class (\w+) \{(.*?)private", source, re.S)
              for n, v in re.findall(r"(\w+) = (\d+)", body)}
    if built != wanted:
        diff = sorted(set(built.items()) ^ set(wanted.items()))
        sys.exit("resource ids differ from R.java: %s" % diff[:10])


if __name__ == "__main__":
    main()
