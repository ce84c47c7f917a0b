#!/usr/bin/env python3
"""Writes the resource archives /1 ... /15 that World.openArchive reads (src/main/resources).

Container: u16 entries, u16 chunks (1), u16 first entry (0), (entries+1) u32 absolute
offsets, then the entries; every non-empty entry starts with a header byte (the MIME index in /3,
0 elsewhere). Sprite sets, fonts and tile sets use the Board data format. All art is a plain
placeholder; the font is a small 5x7 bitmap font made for this tool.
Usage: python3 tools/mkdata.py [output dir]
"""
import math
import os
import struct
import sys

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
    os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def H(*v):
    return struct.pack('<%dH' % len(v), *v)


def I(*v):
    return struct.pack('<%dI' % len(v), *v)


def archive(entries, hdr=0):
    """entries: bytes (stored after the header byte) or None (empty entry)."""
    n = len(entries)
    base = 6 + 4 * (n + 1)
    offs, data = [], b''
    for e in entries:
        offs.append(base + len(data))
        if e is not None:
            data += bytes([hdr]) + e
    offs.append(base + len(data))
    return H(n, 1, 0) + I(*offs) + data

# ---------------------------------------------------------------- font
FONT = r'''! 0 # # # # # . #
" 0 #.# #.#
# 1 .#.#. ##### .#.#. ##### .#.#.
$ 0 ..#.. .#### #.#.. .###. ..#.# ####. ..#..
% 0 ##... ##..# ...#. ..#.. .#... #..## ...##
& 0 .##.. #..#. #.#.. .#... #.#.# #..#. .##.#
' 0 # #
( 0 ..# .#. #.. #.. #.. .#. ..#
) 0 #.. .#. ..# ..# ..# .#. #..
* 1 ..#.. #.#.# .###. #.#.# ..#..
+ 1 ..#.. ..#.. ##### ..#.. ..#..
, 5 .# .# #.
- 3 ####
. 6 #
/ 0 ....# ...#. ...#. ..#.. .#... .#... #....
0 0 .###. #...# #..## #.#.# ##..# #...# .###.
1 0 .#. ##. .#. .#. .#. .#. ###
2 0 .###. #...# ....# ...#. ..#.. .#... #####
3 0 ##### ...#. ..#.. ...#. ....# #...# .###.
4 0 ...#. ..##. .#.#. #..#. ##### ...#. ...#.
5 0 ##### #.... ####. ....# ....# #...# .###.
6 0 ..##. .#... #.... ####. #...# #...# .###.
7 0 ##### ....# ...#. ..#.. .#... .#... .#...
8 0 .###. #...# #...# .###. #...# #...# .###.
9 0 .###. #...# #...# .#### ....# ...#. .##..
: 2 # . . #
; 2 .# .. .. .# #.
< 0 ...# ..#. .#.. #... .#.. ..#. ...#
= 2 #### .... ####
> 0 #... .#.. ..#. ...# ..#. .#.. #...
? 0 .###. #...# ....# ...#. ..#.. ..... ..#..
@ 0 .###. #...# #.### #.#.# #.### #.... .###.
A 0 .###. #...# #...# ##### #...# #...# #...#
B 0 ####. #...# #...# ####. #...# #...# ####.
C 0 .###. #...# #.... #.... #.... #...# .###.
D 0 ####. #...# #...# #...# #...# #...# ####.
E 0 ##### #.... #.... ####. #.... #.... #####
F 0 ##### #.... #.... ####. #.... #.... #....
G 0 .###. #...# #.... #.### #...# #...# .####
H 0 #...# #...# #...# ##### #...# #...# #...#
I 0 ### .#. .#. .#. .#. .#. ###
J 0 ..### ...#. ...#. ...#. ...#. #..#. .##..
K 0 #...# #..#. #.#.. ##... #.#.. #..#. #...#
L 0 #.... #.... #.... #.... #.... #.... #####
M 0 #...# ##.## #.#.# #.#.# #...# #...# #...#
N 0 #...# #...# ##..# #.#.# #..## #...# #...#
O 0 .###. #...# #...# #...# #...# #...# .###.
P 0 ####. #...# #...# ####. #.... #.... #....
Q 0 .###. #...# #...# #...# #.#.# #..#. .##.#
R 0 ####. #...# #...# ####. #.#.. #..#. #...#
S 0 .#### #.... #.... .###. ....# ....# ####.
T 0 ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..
U 0 #...# #...# #...# #...# #...# #...# .###.
V 0 #...# #...# #...# #...# #...# .#.#. ..#..
W 0 #...# #...# #...# #.#.# #.#.# #.#.# .#.#.
X 0 #...# #...# .#.#. ..#.. .#.#. #...# #...#
Y 0 #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..
Z 0 ##### ....# ...#. ..#.. .#... #.... #####
[ 0 ## #. #. #. #. #. ##
\ 0 #.... .#... .#... ..#.. ...#. ...#. ....#
] 0 ## .# .# .# .# .# ##
^ 0 .#. #.#
_ 7 #####
` 0 #. .#
a 2 .###. ....# .#### #...# .####
b 0 #.... #.... #.##. ##..# #...# #...# ####.
c 2 .###. #.... #.... #...# .###.
d 0 ....# ....# .##.# #..## #...# #...# .####
e 2 .###. #...# ##### #.... .###.
f 0 ..## .#.. .#.. ###. .#.. .#.. .#..
g 2 .#### #...# #...# .#### ....# ....# .###.
h 0 #.... #.... #.##. ##..# #...# #...# #...#
i 0 .#. ... ##. .#. .#. .#. ###
j 0 ...# .... ..## ...# ...# ...# #..# .##.
k 0 #... #... #..# #.#. ##.. #.#. #..#
l 0 ##. .#. .#. .#. .#. .#. ###
m 2 ##.#. #.#.# #.#.# #...# #...#
n 2 #.##. ##..# #...# #...# #...#
o 2 .###. #...# #...# #...# .###.
p 2 ####. #...# #...# ####. #.... #.... #....
q 2 .#### #...# #...# .#### ....# ....# ....#
r 2 #.##. ##..# #.... #.... #....
s 2 .#### #.... .###. ....# ####.
t 0 .#.. .#.. ###. .#.. .#.. .#.# ..#.
u 2 #...# #...# #...# #..## .##.#
v 2 #...# #...# #...# .#.#. ..#..
w 2 #...# #...# #.#.# #.#.# .#.#.
x 2 #...# .#.#. ..#.. .#.#. #...#
y 2 #...# #...# #...# .#### ....# ....# .###.
z 2 ##### ...#. ..#.. .#... #####
{ 0 ..# .#. .#. #.. .#. .#. ..#
| 0 # # # # # # #
} 0 #.. .#. .#. ..# .#. .#. #..
~ 3 .#... #.#.# ...#.'''
GLYPHS = {' ': (3, [])}                  # char -> (width, [(x, y)]), y 0 = cap top
for line in FONT.split('\n'):
    parts = line[2:].split()
    top, rows = int(parts[0]), parts[1:]
    pts = [(x, top + y) for y, r in enumerate(rows) for x, c in enumerate(r) if c == '#']
    lo = min(x for x, _ in pts)
    GLYPHS[line[0]] = (max(x for x, _ in pts) - lo + 1, [(x - lo, y) for x, y in pts])
LINE_H, LINE_SP, GLYPH_TOP = 10, 2, 1   # glyph module height = LINE_H, one blank row on top


def text_w(s, k=1):
    return max(sum((GLYPHS[c][0] + 1) * k for c in ln) - k for ln in s.split('\n'))


def wrap(s, width):
    """Inserts line breaks so that no line is wider than width pixels."""
    out = []
    for para in s.split('\n'):
        line = ''
        for word in para.split(' '):
            if line and text_w(line + ' ' + word) > width:
                out.append(line)
                line = word
            else:
                line = line + ' ' + word if line else word
        out.append(line)
    return '\n'.join(out)

# ---------------------------------------------------------------- pictures and Board sets


class Img:
    def __init__(self, w, h, c=0):
        self.w, self.h, self.p = w, h, bytearray([c]) * (w * h)

    def fill(self, x, y, w, h, c):
        for j in range(max(y, 0), min(y + h, self.h)):
            for i in range(max(x, 0), min(x + w, self.w)):
                self.p[j * self.w + i] = c
        return self

    def box(self, c, inner=None):
        self.fill(0, 0, self.w, self.h, c)
        if inner is not None:
            self.fill(1, 1, self.w - 2, self.h - 2, inner)
        return self

    def text(self, x, y, s, c, k=1):
        x0 = x
        for ch in s:
            if ch == '\n':
                x, y = x0, y + (LINE_H + LINE_SP) * k
                continue
            w, pts = GLYPHS[ch]
            for px, py in pts:
                self.fill(x + px * k, y + py * k, k, k, c)
            x += (w + 1) * k
        return self

    def ctext(self, y, s, c, k=1):
        return self.text((self.w - text_w(s, k)) // 2, y, s, c, k)


def board(mods, frames=(), anims=(), pals=((0,),), lh=0, ls=0):
    """mods: [Img]; frames: [[(module, flags, dx, dy)]]; anims: [[(frame, ticks)]]; pals: [[ARGB]]."""
    b = bytearray([0]) + H(len(mods))
    for m in mods:
        b += bytes([m.w, m.h])
    b += H(len(frames))
    for f in frames:
        b.append(len(f))
        for m, fl, dx, dy in f:
            b += bytes([m & 255, fl | (m >> 8) << 6]) + struct.pack('<hh', dx, dy)
    b += H(len(anims))
    for a in anims:
        b.append(len(a))
        for fr, t in a:
            b += H(fr) + bytes([t])
    b.append(len(pals))
    for p in pals:
        b.append(len(p))
        b += I(*p)
    for m in mods:
        b += m.p
    return bytes(b + bytes([lh, ls]))


def shade(c, f):
    return 0xFF000000 | sum(min(255, int(((c >> s) & 255) * f)) << s for s in (16, 8, 0))


def one(m, dx, dy, fl=0):
    return [(m, fl, dx, dy)]

# ---------------------------------------------------------------- /2 font


def font():
    chars = [chr(c) for c in range(32, 127)]
    mods = []
    for ch in chars:
        w, pts = GLYPHS[ch]
        m = Img(w, LINE_H)
        for x, y in pts:
            m.p[(y + GLYPH_TOP) * w + x] = 1
        for x, y in pts:                 # colour 2: a shadow below and down-right of each stroke
            for sx, sy in ((x, y + 1), (x + 1, y + 1)):
                i = (sy + GLYPH_TOP) * w + sx
                if sx < w and sy + GLYPH_TOP < LINE_H and m.p[i] == 0:
                    m.p[i] = 2
        mods.append(m)
    cmap = [-1] * 127
    for i, ch in enumerate(chars):
        cmap[ord(ch)] = i
    # palettes 0 prompt, 1 special, 2 greyed, 3 normal, 4 highlight; only 1 draws the shadow, so
    # that its light blue (the level countdown) also reads on the light sky of the play view
    pals = [(0, c, 0xFF102040 if i == 1 else 0)
            for i, c in enumerate((0xFFFFC040, 0xFF60D0FF, 0xFF808080, 0xFFFFFFFF, 0xFFFFFF00))]
    return [bytes([0x11, len(cmap)]) + struct.pack('<%dh' % len(cmap), *cmap),
            board(mods, pals=pals, lh=LINE_H, ls=LINE_SP)]

# ---------------------------------------------------------------- /5 sprite sets


SET_COLOURS = [0x3070E0, 0xD03030, 0x808080, 0xF04060, 0x40A040, 0xF0D020, 0x806040, 0x40C0C0,
               0xC060C0, 0x6060A0, 0xA0A040, 0x4080C0, 0xE0E0E0, 0xFF8030, 0x60A060, 0xA06060,
               0x6060E0, 0x8080FF, 0x20A0A0, 0xC08040, 0x909060, 0x9040C0, 0x50C050, 0xB0B0B0,
               0xC05090, 0x5090C0, 0x90C050, 0xC09050, 0x20B0A0]
SIZES = {0: (16, 30), 28: (16, 30), 1: (16, 24), 3: (10, 10), 5: (10, 10), 21: (32, 40)}
HEART = ['.##.##....', '#########.', '#########.', '.#######..', '..#####...', '...###....', '....#.....']
ANIMS = 210


def actor_set(n):
    w, h = SIZES.get(n, (16, 16))
    col = SET_COLOURS[n]
    m = Img(w, h)
    if n == 3:          # health pickup: heart
        for y, r in enumerate(HEART):
            for x, c in enumerate(r):
                if c == '#':
                    m.p[(y + 2) * w + x] = 1
    elif n == 5:        # points pickup: gem
        for y in range(h):
            d = min(y, h - 1 - y)
            m.fill(w // 2 - d - 1, y, 2 * d + 2, 1, 1)
        m.fill(3, 3, 2, 2, 3)
    else:
        m.box(2, 1)
        if w >= 16:     # an eye on the facing side and darker legs
            m.fill(w - 6, 3, 3, 3, 3).fill(w - 5, 4, 1, 1, 2)
            m.fill(2, h - h // 4, w // 2 - 3, h // 4 - 1, 2).fill(w // 2 + 1, h - h // 4, w // 2 - 3, h // 4 - 1, 2)
    frames = [one(0, -(w // 2), -h), one(0, -(w // 2), -h - 1)]
    pals = [(0, 0xFF000000 | col, shade(col, 0.5), 0xFFFFFFFF)]
    return board([m], frames, [[(0, 4), (1, 4)]] * ANIMS, pals)


def prompt_set():
    """Set 12, the key prompt: animation 39 + 3*d (+1 accepted, +2 wrong) shows key digit d."""
    mods, frames = [], []
    for d in range(10):
        for k in range(3):
            mods.append(Img(12, 12).box(1, 2 + k).text(4, 2, str(d), 1))
            frames.append(one(len(mods) - 1, -6, -12))
    mods.append(Img(12, 12).box(1, 2))
    frames.append(one(30, -6, -12))
    anims = [[(30, 4), (30, 4)] for _ in range(ANIMS)]
    for f in range(30):
        anims[39 + f] = [(f, 4), (30 if f % 3 == 0 else f, 4)]
    return board(mods, frames, anims, [(0, 0xFFFFFFFF, 0xFF203060, 0xFF208020, 0xFFC02020)])


def splash_set():
    """Set 29: splash panels, frames 0 (boot), 1 and 2 (splash screen), centred."""
    mods = [Img(112, 40).box(3, 1).ctext(8, 'SIX ZONES', 2, 2),
            Img(112, 40).box(3, 1).ctext(14, 'WELCOME, HERO', 2),
            Img(112, 40).box(3, 1).ctext(6, 'SIX ZONES', 2, 2).ctext(28, 'an action game', 3)]
    return board(mods, [one(i, -56, -20) for i in range(3)], (), [(0, 0xFF203060, 0xFFFFFFFF, 0xFF80C0FF)])

# ---------------------------------------------------------------- /4 backdrop


def backdrop():
    t = Img(128, 160, 1)
    for i, y in enumerate((0, 20, 40, 60, 80)):
        t.fill(0, y, 128, 20, 1 + i)
    for x in range(128):
        hy = 96 + int(10 * math.sin(x / 11.0))
        t.fill(x, hy, 1, 160 - hy, 6)
    t.fill(0, 118, 128, 42, 7).fill(0, 118, 128, 2, 8)
    t.fill(56, 88, 16, 30, 9).fill(66, 91, 3, 3, 10)
    t.ctext(14, 'SIX', 10, 3).ctext(48, 'ZONES', 10, 2)
    m = Img(128, 160, 11).fill(2, 2, 124, 156, 12).fill(4, 4, 120, 152, 11)
    pal = (0, 0xFF102040, 0xFF183058, 0xFF204070, 0xFF305088, 0xFF4060A0, 0xFF284830, 0xFF202020,
           0xFF406040, 0xFF3070E0, 0xFFFFFFFF, 0xFF101830, 0xFF304060)
    return board([t, m], [one(0, -64, -80), one(1, -64, -80)], (), [pal])

# ---------------------------------------------------------------- /6 UI sets


def label(s):
    return Img(text_w(s) + 4, 11).box(2, 1).text(2, 2, s, 3)


def ui_set():
    """Set 25: arrows, soft-key labels, cursors, progress frame, objective marks."""
    P = (0, 0xFF000000, 0xFF203060, 0xFFFFFFFF, 0xFFFFD040, 0xFF40C040, 0xFF808080)
    mods = [Img(1, 1)]
    frames = [None] * 29

    def add(m, dx, dy, *ids):
        mods.append(m)
        for i in ids:
            frames[i] = one(len(mods) - 1, dx, dy)
    tri = [Img(7, 4), Img(7, 4), Img(4, 7), Img(4, 7)]      # up, down, left, right
    for i in range(4):
        tri[0].fill(3 - i, i, 2 * i + 1, 1, 4)
        tri[1].fill(3 - i, 3 - i, 2 * i + 1, 1, 4)
        tri[2].fill(i, 3 - i, 1, 2 * i + 1, 4)
        tri[3].fill(3 - i, 3 - i, 1, 2 * i + 1, 4)
    add(Img(12, 12).box(4, 2).fill(4, 4, 4, 4, 3), -6, -6, 0)
    add(tri[0], -3, -2, 1)
    add(tri[1], -3, -2, 2)
    add(tri[2], -2, -3, 3)
    add(tri[3], -2, -3, 4)
    add(Img(12, 12).box(3, 2).fill(4, 4, 4, 4, 4), -6, -6, 5)
    add(label('SKIP'), 0, 0, 14)
    add(label('OK'), 0, 0, 15)
    add(label('BACK'), 0, 0, 16)
    add(label('EXIT'), 0, 0, 22)
    add(tri[3], -2, -3, 17)
    add(tri[2], -2, -3, 18)
    add(Img(102, 7).box(3, 0), 0, 0, 19)
    done = Img(8, 8).box(3, 5)
    done.fill(2, 4, 1, 2, 3).fill(3, 5, 1, 1, 3).fill(4, 2, 1, 3, 3).fill(5, 1, 1, 2, 3)
    add(done, 0, -4, 23, 24, 25)
    add(Img(8, 8).box(6, 1), 0, -4, 26, 27, 28)
    frames = [f or one(0, 0, 0) for f in frames]
    anims = [[(0, 3), (5, 3)], [(0, 3), (5, 3)], [(3, 4), (3, 4)], [(4, 4), (4, 4)]]
    return board(mods, frames, anims, [P])


PORTRAITS = {34: 0x3060C0, 32: 0x30A040, 33: 0xC03030, 56: 0x808080, 57: 0xD0B020, 58: 0x9040C0, 59: 0xE07020}


def hud_set():
    """Set 16: HUD panels, health bars, portraits, banner, boss bar frame, icons (screen coordinates)."""
    P = [0, 0xFF000000, 0xFFFFFFFF, 0xFFE03040, 0xFF40A0FF, 0xFF40D040, 0xFFFF9020, 0xFF606060,
         0xFFF0C090, 0xFFFFD040, 0xFF5080C0]
    mods, frames = [Img(1, 1)], [one(0, 0, 0)]

    def mod(m):
        mods.append(m)
        return len(mods) - 1

    def frame(*parts):
        frames.append(list(parts))
        return len(frames) - 1
    heart = [Img(9, 8), Img(9, 8), Img(9, 8)]
    for k, c in enumerate((3, 2, 4)):
        for y, r in enumerate(HEART):
            for x, ch in enumerate(r[:9]):
                if ch == '#':
                    heart[k].p[(y + 1) * 9 + x] = c
    h = [mod(m) for m in heart]
    out60, out100 = mod(Img(52, 8).box(2, 1)), mod(Img(56, 8).box(2, 1))
    hud = {}
    for key, hm, om in ((12, 0, out60), (14, 0, out100), (60, 2, out60), (62, 2, out100),
                        (27, 1, out60), (28, 1, out100)):
        hud[key] = frame((h[hm], 0, 3, 10), (om, 0, 14, 10))
    bars = {}
    for key, w, c in ((50, 50, 5), (53, 50, 6), (52, 54, 5), (55, 54, 6)):
        bars[key] = frame((mod(Img(w, 6, c)), 0, 15, 11))
    portraits = {}
    for key, c in PORTRAITS.items():
        P.append(0xFF000000 | c)
        m = Img(16, 22).box(1, 8).fill(1, 1, 14, 6, len(P) - 1).fill(4, 9, 2, 2, 1).fill(10, 9, 2, 2, 1)
        portraits[key] = frame((mod(m.fill(5, 16, 6, 1, 1)), 0, -8, -22 if key == 34 else 4))
    blink = frame((mod(Img(6, 6).box(9)), 0, 0, 0))
    while len(frames) < 97:
        frames.append(one(0, 0, 0))
    frames[75] = one(mod(Img(128, 2, 10)), -64, 0)
    frames[76] = one(mod(Img(87, 6).box(2, 1)), -43, -3)
    frames[94] = one(mod(Img(8, 8).box(9, 6)), 2, -4)
    frames[96] = one(mod(Img(9, 5).box(10, 7)), -10, -5)
    anims = [[(0, 4)] for _ in range(64)]
    for k, f in hud.items():
        anims[k] = [(f, 4)]
    anims[27] = [(hud[27], 3), (hud[12], 3)]
    anims[28] = [(hud[28], 3), (hud[14], 3)]
    for k, f in list(bars.items()) + list(portraits.items()):
        anims[k] = [(f, 4)]
    anims[63] = [(blink, 4)]
    return board(mods, frames, anims, [P])

# ---------------------------------------------------------------- /13 tile sets


TILESETS = [  # (colours, kind) main sets 0..2 hold ground, fill, block, decoration; 3..4 backgrounds
    ((0xFF40A040, 0xFF806040, 0xFF604828, 0xFFA08060, 0xFF306020), 'main'),
    ((0xFF909090, 0xFF606060, 0xFF404040, 0xFFB0B0B0, 0xFF707050), 'main'),
    ((0xFFA04060, 0xFF603048, 0xFF402030, 0xFFC08090, 0xFF805060), 'main'),
    ((0xFF80C0F0, 0xFF70B0E0, 0xFF509060, 0xFF407050, 0xFFFFFFFF), 'back'),
    ((0xFF202848, 0xFF283058, 0xFF303848, 0xFF202830, 0xFFE0E0A0), 'back')]


def tileset(cols, kind):
    if kind == 'main':
        t = [Img(12, 12, 2).fill(0, 0, 12, 4, 1).fill(0, 3, 12, 1, 5),
             Img(12, 12, 2).fill(2, 3, 2, 2, 3).fill(8, 8, 2, 2, 3),
             Img(12, 12, 3).fill(1, 1, 10, 10, 4).fill(1, 5, 10, 1, 3),
             Img(12, 12).fill(2, 8, 8, 4, 5).fill(4, 5, 4, 3, 5).fill(5, 2, 2, 3, 1)]
    else:
        t = [Img(12, 12, 1), Img(12, 12, 2),
             Img(12, 12, 2).fill(0, 6, 12, 6, 3).fill(0, 3, 7, 3, 3).fill(0, 1, 3, 2, 3),
             Img(12, 12, 3).fill(3, 4, 2, 2, 4).fill(8, 9, 2, 2, 4),
             Img(12, 12, 1).fill(2, 4, 8, 3, 5).fill(4, 2, 3, 2, 5)]
    return board(t, pals=[(0,) + cols])

# ---------------------------------------------------------------- /3 sounds


def mid(notes, dur):
    """A one-track MIDI file (MIME index 1) of square-lead notes (Hz, 0 = rest), dur seconds each.
    MicroEmulator's MIDI player reports when it is started, which the game's sound rules read."""
    ev, rest, ticks = b'\x00\xc0\x50', 0, max(1, round(dur * 192))  # 96 a beat at 120 bpm
    for f in notes:
        if f == 0:
            rest += ticks
            continue
        n = round(69 + 12 * math.log2(f / 440))
        ev += bytes([rest, 0x90, n, 100, ticks, 0x80, n, 0])
        rest = 0
    ev += bytes([rest, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def sounds():
    tunes = [(523, 659, 784, 659), (392, 440, 494, 523), (330, 392, 330, 262), (440, 523, 587, 523),
             (294, 349, 440, 349), (262, 330, 392, 523), (523, 659, 784, 1047), (392, 330, 262, 196)]
    out = [mid(t, 0.15) for t in tunes]
    fx = {16: ((1200,), 0.04), 17: ((880, 1320), 0.06), 18: ((660, 440), 0.05)}
    for i in range(8, 21):
        n, d = fx.get(i, ((300 + 60 * i,), 0.08))
        out.append(mid(n, d))
    return out

# ---------------------------------------------------------------- /15 strings


def strtab(strings):
    data = [s.encode('utf-8') for s in strings]
    ends, e = [], 0
    for d in data:
        e += len(d)
        ends.append(e)
    return I(len(data), *ends) + b''.join(data)


HELP = ["Guide the hero through six zones and reach the gate at the far end of each.",
        "Move: 4 and 6 or the joystick. Jump: 2 or up.",
        "Strike: 5 or fire. Hit the foes before they touch you.",
        "Hearts restore health. Gems add to your score.",
        "Flags are checkpoints. When you continue, you start there.",
        "Left soft key: pause menu. From there you can retry or quit.",
        "Each stage has three goals: score, time and a bonus goal.",
        "A goal you meet gets a check mark in the objectives.",
        "Meet a goal in all six stages to unlock an upgrade.",
        "Turn upgrades on or off in the pause menu under Upgrades.",
        "Options turn the music and the sound on or off.",
        "Good luck, hero!"]
ZONES = ['Harbor', 'Rail Yard', 'Old Mine', 'Market', 'Rooftops', 'Citadel']
INTROS = ["Raiders hold the docks. Clear a path to the east gate.",
          "Keep moving! Once the run starts there is no way back.",
          "The tunnels are dark and full of guards. Stay sharp.",
          "Cross the empty stalls and find the way out of town.",
          "Jump from roof to roof. Watch your step up here.",
          "The warden waits at the top of the citadel. End this."]
UPGRADES = [('Goal display', 'Shows the score goal in the HUD. Clear every stage on Normal.'),
            ('Strong strike', 'Your hits land harder. Meet the score goal in all stages.'),
            ('Bar style', 'A new look for the health bar. Meet every time goal.'),
            ('Tough armor', 'Health rises to 100. Meet every bonus goal.')]


def table0():
    s = {0: 'Main menu', 1: 'New game', 2: 'Continue', 3: 'Select stage', 4: 'Options', 5: 'Help',
         6: 'About', 7: 'Exit', 8: 'Press 5', 9: 'Stage', 10: 'Resume', 11: 'Retry',
         12: 'Time is up!\nTry again?', 13: 'Exit the game?', 14: 'Yes', 15: 'No', 16: 'OK', 17: 'Back', 18: 'Menu',
         19: 'Skip', 20: 'Enable sound?', 21: 'On', 22: 'Off', 23: 'Paused', 24: 'Loading...',
         25: 'Restart the\nstage?', 27: 'Saving...', 28: 'More games', 29: 'Easy', 30: 'Normal',
         31: 'Hard', 45: 'Mission failed.', 46: 'You were spotted.', 47: 'Well done!',
         48: 'Get ready!', 49: 'Go!', 50: 'Stage complete', 51: 'Score', 52: 'Time', 53: 'Best',
         54: 'Discover more\ngames?', 55: 'Choose a page', 56: 'Page', 57: 'Erase all saved\nprogress?',
         58: 'Locked', 59: 'Time', 60: 'Select', 61: 'Music', 62: 'Sound', 63: 'Erase progress',
         64: 'Get more games', 65: 'Paused', 66: 'Checkpoint!', 67: 'Play', 68: 'Ready',
         69: 'Quit to the\nmain menu?', 70: 'Nothing to erase.', 71: 'Progress erased.',
         84: 'Retry from...', 85: 'Last checkpoint', 86: 'Stage start',
         87: 'Go back to the\nlast checkpoint?', 88: 'Start the stage\nover?', 89: 'Continues',
         90: 'Game over', 91: 'Campaign', 92: 'Score goal', 93: 'Time goal', 94: 'Bonus goal',
         95: 'Score at least', 96: 'Your score', 97: 'Finish within', 98: 'Your time',
         99: 'Hits under', 100: 'Hits taken', 101: 'Defeat at least', 102: 'Foes defeated',
         103: 'Objectives', 110: 'Website', 111: 'Upgrades', 124: 'Unlocked!'}
    s[26] = ('SIX ZONES\nVersion $VVV\n\nA small action game: a hero fights through six zones '
             'to free the land.\n\nAll names and places are made up.\n\nThanks for playing!')
    s[44] = ('The warden has fallen and the six zones are free again.\n\nThe hero walks home at '
             'dawn, and the streets fill with people once more.\n\nThe end.')
    for i, t in enumerate(HELP):
        s[32 + i] = wrap(t, 120)
    for i, z in enumerate(ZONES):
        s[72 + i] = 'Zone %d' % (i + 1)
        s[78 + i] = 'Zone %d - %s. %s' % (i + 1, z, INTROS[i])
        s[104 + i] = z
    for i, (name, text) in enumerate(UPGRADES):
        s[112 + i] = name
        s[116 + i] = wrap(text, 110)
        s[120 + i] = name
    return [s[i] for i in range(125)]


def zone_table(z):
    t = ['2 Guide: ' + ["The harbor is overrun. Head east and keep your guard up.",
                        "The train is leaving. Run and do not look back!",
                        "Light is scarce down here. Trust your ears.",
                        "The market is too quiet. They are waiting for you.",
                        "The rooftops are the only safe road now.",
                        "This is it. The warden is inside."][z],
         '1 Hero: ' + ["Then east it is.", "I never look back.", "I will find the way.",
                       "Let them wait.", "I have a head for heights.", "I am ready."][z],
         'Reach the gate in the east!', 'Zone clear!', 'Press 2 to jump.', 'Press 5 to strike.',
         'Hearts restore health.', 'Flags save your progress.']
    if z == 5:
        t += ['3 Warden: You came a long way, only to fall here.', '1 Hero: We will see about that.']
    return t

# ---------------------------------------------------------------- /7 ... /12 stages

MAP_H = 14
GOALS = [(20, 6), (41, 4), (30, 7), (37, 5), (20, 7), (7, 5)]   # gems (score goal), enemies


def obj(kind, x, y, oid=0, p1=0, p2=0, p3=0, p4=0):
    return bytes([8]) + struct.pack('<8h', kind, x, y, oid, p1, p2, p3, p4)


def op(code, *args):
    return bytes([code]) + H(*args)


def scripts(layers):
    """layers: [(script id, [records (keyFrame, [ops])])], one camera track per layer."""
    b = bytes([len(layers)])
    for sid, recs in layers:
        b += H(sid) + bytes([1, 0, 0]) + bytes([1, 0]) + H(len(recs))
        for kf, ops in recs:
            b += H(kf) + bytes([len(ops)]) + b''.join(ops)
    return b


def flips(n, bits):
    f = bytearray((n + 3) // 4)
    for i, v in bits.items():
        f[i >> 2] |= v << ((3 - (i & 3)) * 2)
    return bytes(f)


def stage(z):
    W = 60 + 4 * z
    gems, foes = GOALS[z]
    coll, tiles, tflip = bytearray(W * MAP_H), bytearray([255]) * (W * MAP_H), {}

    def solid(c, r, t):
        coll[r * W + c], tiles[r * W + c] = 20, t
    for c in range(W):
        solid(c, 12, 0)
        solid(c, 13, 1)
    top = [144] * W
    plats, steps = [], []
    for i, c in enumerate(range(10, W - 10, 8)):
        if z == 5 and c + 1 >= W - 18:        # the boss's arena (from tile W - 18 on) has a flat floor
            continue
        if (i + z) % 2 == 0:
            steps.append(c)
            for k in (0, 1):
                solid(c + k, 11, 2)
                top[c + k] = 132
        else:
            plats.append(c)
            for k in range(4):
                solid(c + k, 9, 2)
    for i, c in enumerate(range(4, W - 4, 9)):
        if coll[11 * W + c] == 0:
            tiles[11 * W + c] = 3
            if i % 2:
                tflip[11 * W + c] = 1
    objs = [obj(0, 30, 144, 1), obj(2, 0, 0, 0, 48, 168, 1, 480 if z == 4 else 0)]   # zone 4 runs on a countdown
    spots = sorted([(c * 12 + 6 + 24 * k, 104) for c in plats for k in (0, 1)]
                   + [(x * 12 + 6, top[x] - 4) for x in range(6, W - 4, 2)])
    for i in range(gems):                       # gems spread evenly over the candidate spots
        objs.append(obj(5, *spots[i * (len(spots) - 1) // max(1, gems - 1)]))
    for c in plats[::2]:
        objs.append(obj(3, c * 12 + 18, 104))
    end = W * 12 - (400 if z == 5 else 120)
    for i in range(foes):
        x = (150 + i * (end - 150) // max(1, foes - 1)) // 12 * 12 + 6
        objs.append(obj(1, x if top[x // 12] == 144 else x + 30, 144, 0, 36))
    objs.append(obj(22, W * 6, 0, 0, 12, 168))
    layers = [(1, [(0, [op(37, 4), op(39, 0, 0, 1)]), (2, [op(107, 2, 45), op(37, 5)])]),
              (2, [(0, [op(107, 3, 40), op(38, 1, 0)]), (30, [op(38, 3, 0)])])]
    if z == 5:
        objs.append(obj(21, (W - 12) * 12, 144, 2))
        objs.append(obj(2, (W - 20) * 12, 0, 0, 12, 168, 3))
        layers.append((3, [(0, [op(37, 4), op(39, 0, 8, 9)]), (2, [op(37, 5)])]))
    objs.append(obj(2, (W - 3) * 12, 0, 0, 36, 168, 2))
    BW = 20
    back, bflip = bytearray(BW * MAP_H), {}
    for r in range(MAP_H):
        for c in range(BW):
            i = r * BW + c
            back[i] = 0 if r < 6 else 1 if r < 9 else 2 if r == 9 else 3
            if r in (2, 4) and (c * 7 + r) % 9 == 0:
                back[i] = 4
                bflip[i] = 1 + (c % 2)
            if r == 9 and c % 2:
                bflip[i] = 1
    dims = H(W, MAP_H)
    return [b''.join(objs), bytes(coll), dims, bytes(tiles), dims, flips(W * MAP_H, tflip),
            scripts(layers), bytes(back), H(BW, MAP_H), flips(BW * MAP_H, bflip)]

# ---------------------------------------------------------------- main


def main():
    os.makedirs(OUT, exist_ok=True)
    sets = [actor_set(n) for n in range(29)]
    sets[12] = prompt_set()
    files = {
        1: [struct.pack('<256i', *[int(round(math.sin(2 * math.pi * i / 256) * 1024)) for i in range(256)])],
        2: font(),
        3: sounds(),
        4: [backdrop()],
        5: sets + [splash_set()],
        6: [None] * 16 + [hud_set()] + [None] * 8 + [ui_set()],
        13: [tileset(*t) for t in TILESETS],
        # set 8's extra blocks (Board.loadData): frame 2 (raised pose), animation 210 (frames 2, 0)
        14: [bytes([1, 0, 0]) + struct.pack('<hh', -8, -18), bytes([2]) + H(2) + bytes([4]) + H(0) + bytes([4])],
        15: [strtab(table0())] + [strtab(zone_table(z)) for z in range(6)]
            + [strtab(['1 Hero: It is over. The zones are free.', 'Peace at last.']),
               strtab(['SIX ZONES', 'Thanks for playing!'])],
    }
    for z in range(6):
        files[7 + z] = stage(z)
    for n, entries in files.items():
        with open(os.path.join(OUT, str(n)), 'wb') as f:
            f.write(archive(entries, 1 if n == 3 else 0))


if __name__ == '__main__':
    main()
