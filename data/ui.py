"""Writes the UI resources: the glyph font /ui.x6f and the UI placeholder pictures (and the
dialogue portrait /a_script.png).

Run from anywhere: python3 data/ui.py  (writes into src/main/resources).

/ui.x6f is read by UiCanvas.loadFontData (big-endian, DataInputStream):
    utf header; int32 set count; per set: utf chars, int32 width, int32 height,
    int32 data length, glyph bitmaps (rows top to bottom, bytes of ceil(width/8),
    pixel x = bit x%8 of byte x/8, lowest bit first; a set bit is ink).
Sets 0 and 1 are 12 x 12 and hold every character of the string and char literals of the
Java sources (labels, buttons, tabs, names drawn through the glyph font), plus printable ASCII.
The glyphs are drawn from DroidSansFallbackFull.ttf (Apache 2.0), and the characters it lacks
(Latin letters, digits, ASCII signs) from DejaVuSans.ttf (Bitstream Vera licence) at 11 px on the
same baseline, when Pillow and those fonts are there (Debian: python3-pil, fonts-droid-fallback,
fonts-dejavu-core). Without them they are placeholders: digits
and a few signs from a 5x7 pattern, any other character a box with a 4x4 mark taken from its
code, so that characters differ.
"""
import os
import re
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
from png import write_png  # noqa: E402

SRC = os.path.join(HERE, "..", "src", "main", "java")
FONT = "/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf"
LATIN_FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
OUT = os.path.join(HERE, "..", "src", "main", "resources")

# 5x7 patterns of the characters the digit strips and the font draw as real shapes.
DIGITS = {
    "0": ["01110", "10001", "10011", "10101", "11001", "10001", "01110"],
    "1": ["00100", "01100", "00100", "00100", "00100", "00100", "01110"],
    "2": ["01110", "10001", "00001", "00010", "00100", "01000", "11111"],
    "3": ["11110", "00001", "00001", "01110", "00001", "00001", "11110"],
    "4": ["00010", "00110", "01010", "10010", "11111", "00010", "00010"],
    "5": ["11111", "10000", "11110", "00001", "00001", "10001", "01110"],
    "6": ["00110", "01000", "10000", "11110", "10001", "10001", "01110"],
    "7": ["11111", "00001", "00010", "00100", "01000", "01000", "01000"],
    "8": ["01110", "10001", "10001", "01110", "10001", "10001", "01110"],
    "9": ["01110", "10001", "10001", "01111", "00001", "00010", "01100"],
    "/": ["00001", "00010", "00010", "00100", "01000", "01000", "10000"],
    "+": ["00000", "00100", "00100", "11111", "00100", "00100", "00000"],
    "-": ["00000", "00000", "00000", "11111", "00000", "00000", "00000"],
    ":": ["00000", "01100", "01100", "00000", "01100", "01100", "00000"],
    ".": ["00000", "00000", "00000", "00000", "00000", "01100", "01100"],
    "%": ["11001", "11010", "00010", "00100", "01000", "01011", "10011"],
    " ": ["00000"] * 7,
}


def write_rgba(path, width, height, pixels):
    """A width x height RGBA PNG; pixels[y][x] is (r, g, b, a)."""
    raw = b"".join(b"\0" + b"".join(bytes(p) for p in row) for row in pixels)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)))
        f.write(chunk(b"IDAT", zlib.compress(raw, 9)))
        f.write(chunk(b"IEND", b""))


def digit_strip(path, chars, cell_w, cell_h, color=(255, 255, 255)):
    """Cells of cell_w x cell_h, one character each, the 5x7 pattern at the cell's top left."""
    w = cell_w * len(chars)
    pixels = [[(0, 0, 0, 0)] * w for _ in range(cell_h)]
    for i, c in enumerate(chars):
        pattern = DIGITS.get(c)
        if pattern is None:
            continue
        for y in range(min(7, cell_h)):
            for x in range(min(5, cell_w)):
                if pattern[y][x] == "1":
                    pixels[y][i * cell_w + x] = color + (255,)
    write_rgba(os.path.join(OUT, path), w, cell_h, pixels)


def icon_sheet(path, size, count, per_row=10):
    """count icons of size x size, each a framed square of its own colour."""
    rows = (count + per_row - 1) // per_row
    w, h = size * per_row, size * rows
    pixels = [[(0, 0, 0, 0)] * w for _ in range(h)]
    for n in range(count):
        ox, oy = (n % per_row) * size, (n // per_row) * size
        colour = ((n * 67) % 200 + 40, (n * 131) % 200 + 40, (n * 199) % 200 + 40, 255)
        for y in range(1, size - 1):
            for x in range(1, size - 1):
                edge = x in (1, size - 2) or y in (1, size - 2)
                pixels[oy + y][ox + x] = (40, 30, 20, 255) if edge else colour
    write_rgba(os.path.join(OUT, path), w, h, pixels)


def literal_chars():
    """Every character of the string and char literals in the Java sources."""
    chars = set(chr(c) for c in range(32, 127))
    literal = re.compile(r'"((?:[^"\\\n]|\\.)*)"|\'((?:[^\'\\\n]|\\.)+)\'')
    for name in sorted(os.listdir(SRC)):
        if not name.endswith(".java"):
            continue
        with open(os.path.join(SRC, name), encoding="utf-8") as f:
            text = f.read()
        for m in literal.finditer(text):
            body = m.group(1) if m.group(1) is not None else m.group(2)
            body = re.sub(r"\\u([0-9a-fA-F]{4})", lambda u: chr(int(u.group(1), 16)), body)
            body = re.sub(r"\\(.)", r"\1", body)
            # readUTF takes the BMP only (a character past it would need a surrogate pair).
            chars.update(c for c in body if 32 <= ord(c) < 0x10000)
    chars.discard("\ufeff")
    return "".join(sorted(chars))


def font_glyphs(size=12):
    """A function drawing a character from the TrueType fonts, or None without Pillow or fonts."""
    sys.path.append("/usr/lib/python3/dist-packages")  # Debian's python3-pil
    try:
        from PIL import Image, ImageDraw, ImageFont
        font = ImageFont.truetype(FONT, size)
        latin = ImageFont.truetype(LATIN_FONT, size - 1)
    except Exception:
        return None
    # One baseline for all: the ideograph box of 国 is centred in the cell.
    box = font.getbbox("\u56fd")
    top = (size - (box[3] - box[1])) // 2 - box[1]
    latin_top = top + font.getmetrics()[0] - latin.getmetrics()[0]
    # A character the fallback font lacks draws as its empty box, the one of U+FFFF (no character).
    missing = bytes(font.getmask("\uffff"))

    def draw(c):
        img = Image.new("1", (size, size), 0)
        f, f_top = (latin, latin_top) if bytes(font.getmask(c)) == missing else (font, top)
        left, _, right, _ = f.getbbox(c)
        ImageDraw.Draw(img).text(((size - (right - left)) // 2 - left, f_top), c, font=f, fill=1)
        return [[1 if img.getpixel((x, y)) else 0 for x in range(size)] for y in range(size)]
    return draw


FROM_FONT = font_glyphs()


def glyph(c, size=12):
    """size x size rows of 0/1 for character c."""
    if FROM_FONT is not None:
        return FROM_FONT(c)
    rows = [[0] * size for _ in range(size)]
    pattern = DIGITS.get(c)
    if pattern is not None:
        for y in range(7):
            for x in range(5):
                rows[y + 3][x + 3] = int(pattern[y][x])
        return rows
    if c == " ":
        return rows
    code = ord(c)
    for i in range(1, size - 1):
        rows[1][i] = rows[size - 2][i] = rows[i][1] = rows[i][size - 2] = 1
    for bit in range(16):
        if code >> bit & 1:
            x, y = 3 + (bit % 4) * 2, 3 + (bit // 4) * 2
            rows[y][x] = 1
    return rows


def glyph_bytes(chars, size=12):
    per_row = (size + 7) // 8
    data = bytearray()
    for c in chars:
        for row in glyph(c, size):
            b = [0] * per_row
            for x, bit in enumerate(row):
                if bit:
                    b[x // 8] |= 1 << (x % 8)
            data += bytes(b)
    return bytes(data)


def java_utf(s):
    """DataOutputStream.writeUTF: u2 length + modified UTF-8 (no surrogates needed here)."""
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def write_font():
    chars = literal_chars()
    data = glyph_bytes(chars)
    out = bytearray(java_utf("x6f"))
    out += struct.pack(">i", 2)
    for _ in range(2):
        out += java_utf(chars)
        out += struct.pack(">iii", 12, 12, len(data))
        out += data
    with open(os.path.join(OUT, "ui.x6f"), "wb") as f:
        f.write(out)
    return len(chars)


def main():
    os.makedirs(OUT, exist_ok=True)
    # Digit strips: u_6 / u_44 in the order of GameUi.toGlyphIndices, u_5 and ui_117 in the
    # order UiPainter.drawTinyDigits / drawLargeDigits read them.
    order = "0123456789/+-:.% "
    digit_strip("u_6.png", order, 6, 7)
    digit_strip("u_44.png", order, 6, 8, (255, 236, 120))
    digit_strip("u_5.png", " 0123456789/-:", 5, 7)
    digit_strip("ui_117.png", "0123456789/", 5, 7)
    # Item icons (16 px, 10 a row) and small status / buff icons (10 px, 10 a row).
    icon_sheet("u_38.png", 16, 100)
    icon_sheet("u_32.png", 10, 100)
    # Cursor, 4-frame mark strip, tab halves (selected | unselected), scrollbar (cap, track,
    # thumb), money icon, arrow (left half used), frame corners (style 0 above, 1 below).
    write_png(os.path.join(OUT, "u_11.png"), 8, 8, (255, 236, 120), (120, 60, 0))
    write_png(os.path.join(OUT, "u_4.png"), 32, 8, (255, 236, 120), (120, 60, 0))
    tab = [[(244, 232, 196, 255) if x < 45 else (176, 150, 110, 255) for x in range(90)] for _ in range(16)]
    for row in (tab[0], tab[15]):
        for x in range(90):
            row[x] = (100, 70, 30, 255)
    write_rgba(os.path.join(OUT, "u_12.png"), 90, 16, tab)
    bar = [[(100, 70, 30, 255) if x // 5 != 1 else (200, 180, 140, 255) for x in range(15)] for _ in range(8)]
    write_rgba(os.path.join(OUT, "u_15.png"), 15, 8, bar)
    write_png(os.path.join(OUT, "u_18.png"), 12, 10, (240, 200, 40), (120, 90, 0))
    write_png(os.path.join(OUT, "u_25.png"), 16, 10, (240, 200, 40), (120, 90, 0))
    write_png(os.path.join(OUT, "ui_43.png"), 8, 16, (150, 110, 50), (90, 60, 20))
    # Loading / title background tile (light: the tip is drawn in black on it) and the cover
    # drawn at (54, 21).
    write_png(os.path.join(OUT, "c_di.png"), 16, 16, (214, 196, 150), (200, 180, 134))
    write_png(os.path.join(OUT, "c_fengmian.png"), 68, 120, (120, 40, 30), (230, 200, 120))
    # The dialogue portrait: GameUtils.loadImage sends every /a_rolehead* path here.
    write_png(os.path.join(OUT, "a_script.png"), 48, 56, (214, 170, 120), (90, 50, 30))
    n = write_font()
    print("ui.x6f: %d characters (%s); pictures written to %s"
          % (n, "font" if FROM_FONT else "placeholder glyphs", os.path.normpath(OUT)))


if __name__ == "__main__":
    main()
