#!/usr/bin/env python3
"""Writes the game's data into src/main/resources in the layouts the code reads: res.txt, the
font strip and table, chars.bin, the sprite sheets and their .bin tables, the three level files,
help.dat and about.dat, and blank placeholder images and silent sounds. Run it from anywhere."""
import os, struct, wave, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def path(name):
    p = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    return p


def png(name, w, h, rgb):
    """A flat image of one colour."""
    def chunk(kind, data):
        c = kind + data
        return struct.pack(">I", len(data)) + c + struct.pack(">I", zlib.crc32(c) & 0xffffffff)
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))
    open(path(name + ".png"), "wb").write(data)


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


# ---- /res.txt: KEY: value lines ended by CR LF
TEXTS = [
    ("LSK1", "-6"), ("LSK2", "0"), ("RSK1", "-7"), ("RSK2", "0"), ("MSK", "-5"),
    ("SND_VOLUME", "100"), ("SND_HOST", "audio/x-wav"), ("SND_FORMAT", "wav"),
    ("TICK", "30"), ("MAXRDR", "0"), ("VIBRA_PRESENT", "TRUE"), ("WapJava", "1"),
    ("WAP_URL", "http://localhost:8080/"), ("SLP_TIME", "3000"), ("SND_VBR", "1"),
    ("DRAW_DECOR", "TRUE"), ("VERSION", "VERSION"), ("SOUND_PRIORITY", "1"),
    ("QUIT", "QUIT"), ("DOWN", "DOWN"), ("HELP", "HELP"), ("ABOUT", "ABOUT"), ("OK", "OK"),
    ("ALPHABET", "ABCDEFGHIJKLMNOPQRSTUVWXYZ"), ("EMPTY", "NOBODY"),
    ("GAMEOVER", "GAME OVER"), ("LEVEL", "LEVEL"), ("ENABLE_SOUND", "ENABLE SOUND?"),
    ("CONFIRM_RESTART", "START A NEW GAME? THE GAME IN PLAY IS LOST."),
    ("CONTINUE", "CONTINUE"), ("NEWGAME", "NEW GAME"), ("HIGHSCORES", "HIGH SCORES"),
    ("SETTINGS", "SETTINGS"), ("WAP", "MORE GAMES"), ("EXIT", "EXIT"), ("SOUND", "SOUND"),
    ("VIBRA", "VIBRA"), ("START", "START"), ("BACK", "BACK"), ("YES", "YES"), ("NO", "NO"),
    ("ON", "ON"), ("OFF", "OFF"), ("TEXAS", "TEXAS"), ("CHICAGO", "CHICAGO"),
    ("WASHINGTON", "WASHINGTON"),
    ("FINAL_TEXT", "THE LAST ONE HAS FALLEN. THE ROAD HOME IS OPEN. THANK YOU FOR PLAYING!"),
]
open(path("res.txt"), "wb").write(b"".join((k + ": " + v + "\r\n").encode("ascii") for k, v in TEXTS))

# ---- /fonts/font_0: one strip, every glyph 6 pixels wide, 8 high
GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?-'\"()/&+=%<>_*#"
png("/fonts/font_0", 6 * len(GLYPHS), 8, (255, 255, 255))
open(path("fonts/font_0.bin"), "wb").write(
    struct.pack(">bb", len(GLYPHS), 1) + b"".join(utf(c) + struct.pack(">b", 6) for c in GLYPHS))

# ---- hit boxes: type -> (width, height) in pixels
HITBOX = {0: (16, 32), 1: (16, 32), 2: (16, 32), 3: (16, 24), 4: (16, 32), 5: (16, 32),
          7: (16, 32), 8: (16, 32), 10: (8, 8), 11: (24, 24), 12: (24, 24), 13: (24, 24),
          14: (24, 24), 15: (16, 32)}
open(path("chars.bin"), "wb").write(struct.pack(">b", len(HITBOX)) + b"".join(
    struct.pack(">bbbBB", t, 0, 0, w, h) for t, (w, h) in sorted(HITBOX.items())))

# ---- sprite sheets: frames are rectangles of the sheet, animations lists of steps of parts

def anim(steps, origin=None):
    return (origin, steps)


def body(frame, w, h, count, origin=None):
    """count steps of one part drawn with its bottom centre on the actor's point."""
    return anim([[(-(w // 2), -h, frame)]] * count, origin)


def sheet(index, rgb, frames, anims, count):
    png("/%d" % index, 64, 64, rgb)
    out = struct.pack(">h", len(frames))
    for x, y, w, h in frames:
        out += struct.pack(">hhBB", x, y, w, h)
    out += struct.pack(">h", count)
    for i in range(count):
        origin, steps = anims.get(i, anim([[(0, 0, 1)]]))
        if origin is None:
            out += struct.pack(">B", len(steps))
        else:
            out += struct.pack(">Bbb", len(steps) | 0x80, origin[0], origin[1])
        for step in steps:
            out += struct.pack(">B", len(step))
            for part in step:
                out += struct.pack(">hhh", *part)
    open(path("%d.bin" % index), "wb").write(out)


# The actor kinds' animations, by the slots Actor.animTable gives them: idle, walk, attack
# (the second of each pair faces right), death.
def actor(anims, frame, w, h, idle, walk, attack, death, attack_steps=3):
    for count, slots in ((2, idle), (4, walk), (4, death)):
        for a in slots:
            anims[a] = body(frame, w, h, count)
    for i, a in enumerate(attack):
        anims[a] = body(frame, w, h, attack_steps, (12 if i else -12, -16))


# Sheet 3, shared: the player, the type 3 shooter, the health pickup, the type 14 exit, bullets,
# pickups and the HUD. Frames 0-9 are shapes; 10-104 are 8x8 icons (51, 53, 71, 104 are used).
frames3 = [(0, 0, 16, 32), (0, 0, 8, 8), (0, 0, 4, 4), (0, 0, 24, 24), (0, 0, 42, 1),
           (0, 0, 50, 4), (0, 0, 50, 4), (0, 0, 3, 6), (0, 0, 16, 24), (0, 0, 50, 2)]
frames3 += [(0, 0, 8, 8)] * (105 - len(frames3))
a3 = {}
actor(a3, 0, 16, 32, [5, 1, 15, 12], [6, 2, 16, 31], [7, 3, 17, 13], [10, 9], 6)
for a in (4, 8, 14, 18):                          # appearing and falling
    a3[a] = body(0, 16, 32, 2)
actor(a3, 8, 16, 24, [32, 33], [34, 35], [36, 37], [38])
a3[0] = body(1, 8, 8, 2)                          # health pickup
a3[30] = body(3, 24, 24, 2)                       # type 14 exit
for a in (11, 23, 24, 25, 26, 41, 42, 43):        # pickups and bullets
    a3[a] = anim([[(0, 0, 2 if a in (25, 26, 41, 42, 43) else 1)]] * 2)
a3[27] = anim([[(0, 0, 9)] + [(i * 4, 2, 7) for i in range(k)] for k in range(13)])
a3[29] = anim([[(0, 0, 4), (0, 5, 4)], [(1, 1, 5)], [(1, 1, 6)]])   # edges, health, power
sheet(3, (240, 200, 40), frames3, a3, 44)

# Level sheets 0-2: anim 0 is the ground tile, 1 a decoration; frame 29 is the type 5 laser.
LEVEL_ACTORS = {
    0: [([17, 17], [18, 22], [19, 23], [20, 16]), ([8, 8], [10, 11], [12, 13], [14, 15]),
        ([58, 59], [60, 61], [], [62, 63])],
    1: [([41, 41], [43, 44], [45, 46], [39, 40]), ([47, 48], [49, 50], [51, 52], [53, 54])],
    2: [([18, 18], [19, 22], [20, 23], [21, 17]), ([53, 53], [59, 54], [58, 55], [57, 56])],
}
LEVEL_EXIT = {0: 24, 1: 21, 2: 15}
COLOURS = {0: (150, 90, 40), 1: (120, 120, 140), 2: (60, 140, 60)}
for level, kinds in LEVEL_ACTORS.items():
    frames = [(0, 0, 24, 24), (0, 0, 16, 32), (0, 0, 24, 24), (0, 0, 12, 20)]
    frames += [(0, 0, 8, 8)] * (29 - len(frames)) + [(0, 0, 6, 2)]
    anims = {0: anim([[(0, 0, 0)]]), 1: anim([[(0, 0, 3)]])}
    for idle, walk, attack, death in kinds:
        actor(anims, 1, 16, 32, idle, walk, attack, death)
    anims[LEVEL_EXIT[level]] = body(2, 24, 24, 2)
    sheet(level, COLOURS[level], frames, anims, 64)

# ---- levels: a 40 x 10 tile map, ground on the bottom row, a platform, a wall to saw at


def sub_level(enemies, start=(48, 216), width=40):
    rows = []
    for row in range(10):
        solid = set()
        if row == 9:
            solid = set(range(width))
        elif row == 6:
            solid = set(range(10, 14))
        elif row in (7, 8):
            solid = {20}
        col, out = 0, b""
        while col < width:                        # empty run, then stored run, alternating
            n = 0
            while col < width and col not in solid and n < 255:
                col, n = col + 1, n + 1
            out += struct.pack(">B", n)
            if col >= width:
                break
            tiles = b""
            while col < width and col in solid and len(tiles) < 255:
                tiles += struct.pack(">b", 0)
                col += 1
            out += struct.pack(">B", len(tiles)) + tiles
        rows.append(out)
    items = [(120, 196, 1), (400, 196, 1), (760, 196, 1)]
    data = struct.pack(">BBhhhh", 3, 0, start[0], start[1], width, 10) + b"".join(rows)
    data += struct.pack(">h", len(items)) + b"".join(struct.pack(">hhb", *i) for i in items)
    data += struct.pack(">h", len(enemies)) + b"".join(struct.pack(">hhb", x, 216, t) for x, t in enemies)
    return data


def level_file(index, subs):
    head = struct.pack(">BBBBB", 5, len(subs), 0, 0, 0)
    offset = len(head) + 4 * len(subs)
    table, body_ = b"", b""
    for s in subs:
        table += struct.pack(">i", offset + len(body_))
        body_ += s
    open(path("%d.wds.bin" % index), "wb").write(head + table + body_)


level_file(0, [sub_level([(200, 10), (300, 4), (560, 2), (650, 7), (700, 3), (900, 11)]),
               sub_level([(300, 2), (600, 4), (900, 14)])])
level_file(1, [sub_level([(200, 10), (300, 1), (600, 5), (900, 12)])])
level_file(2, [sub_level([(200, 10), (300, 15), (600, 8), (900, 13)])])

# ---- text pages: readUTF records
open(path("help.dat"), "wb").write(b"".join(utf(s) for s in [
    "CONTROLS",
    "4 OR LEFT: WALK LEFT. 6 OR RIGHT: WALK RIGHT.",
    "2 OR UP: JUMP. 1 AND 3: JUMP TO THE LEFT AND TO THE RIGHT.",
    "5 OR FIRE: ATTACK. THE SAW HURTS EVERY ENEMY IN FRONT OF YOU AND THROWS CHIPS OFF WALLS.",
    "8: SPECIAL ATTACK. EVERY KILL ADDS ONE TO THE COUNTER AT THE BOTTOM RIGHT; AT TWELVE THE "
    "SPECIAL ATTACK SENDS SHOTS ALL AROUND YOU.",
    "SOFT KEY: MENU. CHOOSE CONTINUE TO GO ON PLAYING.",
    "ON A TOUCH SCREEN TAP YOURSELF TO ATTACK, TAP BESIDE, ABOVE OR BELOW YOU TO MOVE, AND TAP "
    "THE BOTTOM RIGHT CORNER FOR THE MENU.",
    "THE GAME",
    "REACH THE EXIT OF EACH PART OF A LEVEL. THE BAR AT THE TOP LEFT IS YOUR HEALTH; PICK UP "
    "HEALTH ON THE WAY. POWER-UPS LAST TWENTY SECONDS, AS THE LOWER BAR SHOWS.",
    "EACH KILL SCORES. A HIGH SCORE PUTS YOUR NAME IN THE TABLE."]))
open(path("about.dat"), "wb").write(b"".join(utf(s) for s in [
    "A PLATFORM GAME FOR MIDP 2.0 PHONES.", "ART AND SOUNDS ARE PLACEHOLDERS."]))

# ---- placeholder images and silent sounds
png("/logo", 176, 220, (0, 0, 0))
png("/splash", 176, 220, (90, 20, 20))
png("/arrowUp", 10, 6, (255, 255, 255))
png("/arrowDown", 10, 6, (255, 255, 255))
png("/select", 150, 12, (160, 60, 20))
for i, rgb in enumerate([(70, 50, 30), (50, 50, 70), (30, 60, 30)]):
    png("/back%d" % i, 176, 120, rgb)
png("/back3", 176, 160, (20, 20, 40))
for name in ["music", "sawing", "jump", "level_start", "throw", "horror_cry", "saw_working",
             "bonus", "bullet_hit", "landing", "die", "attack_bet", "attack_knife", "shot_bullet",
             "laughter"]:
    w = wave.open(path("sound/%s.wav" % name), "wb")
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(8000)
    w.writeframes(b"\x80" * 800)
    w.close()
