"""Writes the plain placeholder PNGs that the game's data scripts need (one colour, or a frame)."""
import struct
import zlib


def write_png(path, width, height, rgb=(128, 128, 128), border=None):
    """A width x height RGB picture of one colour, with a one-pixel border of another if given."""
    rows = []
    for y in range(height):
        row = bytearray([0])
        for x in range(width):
            edge = border is not None and (x in (0, width - 1) or y in (0, height - 1))
            row += bytes(border if edge else rgb)
        rows.append(bytes(row))
    raw = zlib.compress(b"".join(rows), 9)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n")
        f.write(chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)))
        f.write(chunk(b"IDAT", raw))
        f.write(chunk(b"IEND", b""))
