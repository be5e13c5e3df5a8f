#!/usr/bin/env python3
"""Makes the SDK cloud stand-in's placeholder data in this folder (python3, standard library only):
catalogue.json, page and cover PNGs, test fixture PNGs, each book's resource folder (audio.json,
finger.json, short WAV sounds) and the placeholder apk. Run it from anywhere; it is deterministic."""
import json, math, os, random, struct, zipfile, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
W, H = 480, 360  # page images: the size of the SDK's upload (640x480 preview scaled into 480x720)
BOOKS = [
    dict(bookId=1001, securityId="sec-1001-7f3a", bookName="Little Bear's Busy Day", author="Ann Placeholder",
         publisher="Stub Press", resourceType=1, timestamp=1700000001),
    dict(bookId=1002, securityId="sec-1002-b81c", bookName="The Moon Boat", author="Ben Sample",
         publisher="Placeholder Books", resourceType=2, timestamp=1700000002),
]
RECT = [(0.10, 0.15), (0.45, 0.50)]                   # hot zone 1 (shapeType 1) on text pages
TRI = [(0.55, 0.90), (0.90, 0.90), (0.725, 0.55)]     # hot zone 2 (shapeType 2) on text pages
COVER_RECT = [(0.20, 0.20), (0.80, 0.80)]             # the cover's one hot zone


def png(path, pixels, w, h):
    rows = b"".join(b"\0" + bytes(pixels[y * w:(y + 1) * w]) for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def page_pixels(seed, w=W, h=H):
    """Light background with a few grey blocks placed by the seed: distinct 16x16 fingerprints."""
    rnd = random.Random(seed)
    px = [235] * (w * h)
    for _ in range(7):
        bw, bh = rnd.randint(w // 8, w // 3), rnd.randint(h // 8, h // 3)
        x0, y0, g = rnd.randint(0, w - bw), rnd.randint(0, h - bh), rnd.randint(80, 190)
        for y in range(y0, y0 + bh):
            px[y * w + x0:y * w + x0 + bw] = [g] * bw
    return px


def spot(px, rx, ry, w=W, h=H, size=0.05, grey=15):
    """A dark square (the fingertip) centred at relative (rx, ry)."""
    s = int(w * size) // 2
    cx, cy = int(rx * w), int(ry * h)
    for y in range(max(0, cy - s), min(h, cy + s)):
        for x in range(max(0, cx - s), min(w, cx + s)):
            px[y * w + x] = grey
    return px


def wav(path, freq, seconds=0.2, rate=8000):
    n = int(seconds * rate)
    samples = bytes(128 + int(60 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    header = b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
    with open(path, "wb") as f:
        f.write(header + b"data" + struct.pack("<I", n) + samples)


def sound(name, loop=None, start=0.0):
    d = {"fileName": name, "startAt": start}
    if loop is not None:
        d["loop"] = loop
    return d


def zone(frame_id, shape_type, pts, wav_name, extra):
    return {"frameId": frame_id, "extraData": extra,
            "position": {"shapeType": shape_type, "shape": [{"x": x, "y": y} for x, y in pts]},
            "audios": {"bgMusic": [], "effectSound": [], "voice": [sound(wav_name)]}}


def main():
    catalogue = {"latestVersion": "1.0.7", "apk": "apk/update.apk", "books": []}
    freq = 300
    for book in BOOKS:
        bid = book["bookId"]
        res = "books/%d" % bid
        os.makedirs(os.path.join(HERE, res), exist_ok=True)
        entry = dict(book, cover="covers/%d.png" % bid, resDir=res, pages=[])
        png(os.path.join(HERE, entry["cover"]), page_pixels(bid * 7, 120, 160), 120, 160)
        audio_pages, finger_pages = [], []
        bg = "b%d_bg.wav" % bid
        wav(os.path.join(HERE, res, bg), freq)
        for i in range(3):
            pid = bid * 100 + 1 + i
            ptype = 1 if i == 0 else 5
            image = "pages/%d_p%d.png" % (bid, i)
            px = page_pixels(pid)
            png(os.path.join(HERE, image), px, W, H)
            entry["pages"].append(dict(pageId=pid, type=ptype, pagination=i, physicalIndex=i,
                                       extraData="", image=image))
            voice, ef = "p%d_voice.wav" % pid, "p%d_ef.wav" % pid
            freq += 40
            wav(os.path.join(HERE, res, voice), freq)
            wav(os.path.join(HERE, res, ef), freq + 20)
            audio_pages.append({"pageId": pid, "bgMusic": [sound(bg, 1)], "effectSound": [sound(ef, 0)],
                                "voice": [sound(voice, 0, 0.2)]})
            if ptype == 1:
                zones = [zone(1, 1, COVER_RECT, "z%d_1.wav" % pid, "cover")]
            else:
                zones = [zone(1, 1, RECT, "z%d_1.wav" % pid, "zone-rect"),
                         zone(2, 2, TRI, "z%d_2.wav" % pid, "zone-triangle")]
                # fixtures: this page with a fingertip inside zone 1 and outside any zone
                png(os.path.join(HERE, "fixtures/%d_p%d_finger_zone1.png" % (bid, i)), spot(list(px), 0.25, 0.30), W, H)
                png(os.path.join(HERE, "fixtures/%d_p%d_finger_none.png" % (bid, i)), spot(list(px), 0.75, 0.25), W, H)
            for z in zones:
                wav(os.path.join(HERE, res, z["audios"]["voice"][0]["fileName"]), freq + 60 + z["frameId"] * 30)
            # the whole page last, frameId -1: a fingertip in no hot zone lands here only, and the
            # reader plays its no-hot-zone effect for a frame of ID -1
            zones.append({"frameId": -1, "extraData": "", "position": {"shapeType": 1, "shape": [
                {"x": 0.0, "y": 0.0}, {"x": 1.0, "y": 1.0}]}, "audios": {"bgMusic": [], "effectSound": [], "voice": []}})
            finger_pages.append({"pageId": pid, "frames": zones})
        for name, pages in (("audio.json", audio_pages), ("finger.json", finger_pages)):
            with open(os.path.join(HERE, res, name), "w") as f:
                json.dump({"timestamp": book["timestamp"], "pages": pages}, f, indent=1)
        catalogue["books"].append(entry)
    png(os.path.join(HERE, "fixtures/unknown.png"), page_pixels(424242), W, H)
    png(os.path.join(HERE, "fixtures/blank.png"), [200] * (W * H), W, H)
    os.makedirs(os.path.join(HERE, "apk"), exist_ok=True)
    with zipfile.ZipFile(os.path.join(HERE, "apk/update.apk"), "w") as z:
        z.writestr(zipfile.ZipInfo("assets/README.txt", (2024, 1, 1, 0, 0, 0)), "placeholder update package\n")
    with open(os.path.join(HERE, "catalogue.json"), "w") as f:
        json.dump(catalogue, f, indent=1, ensure_ascii=False)


if __name__ == "__main__":
    main()
