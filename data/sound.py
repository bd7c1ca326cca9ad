#!/usr/bin/env python3
"""Writes src/main/resources/s.bin: the music clips read by GameUtils.loadSound.

Layout: int count, then count int offsets (big-endian), then the clips back to back. Clip k is
the bytes from offsets[k] to offsets[k+1], counted from the end of the offset table, so the last
offset only marks the end of the data. Each clip is a plain placeholder tune (standard MIDI file,
format 0). Run from the project root: python3 data/sound.py
"""
import os
import struct


def var_len(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7F) | 0x80)
        n >>= 7
    return bytes(out)


def midi_tune(notes, program, tempo_us=500000, ticks=96):
    """notes: list of (midi note, length in ticks); one channel, one track."""
    track = b""
    track += var_len(0) + b"\xFF\x51\x03" + struct.pack(">I", tempo_us)[1:]
    track += var_len(0) + bytes([0xC0, program])
    for note, length in notes:
        track += var_len(0) + bytes([0x90, note, 96])
        track += var_len(length) + bytes([0x80, note, 0])
    track += var_len(0) + b"\xFF\x2F\x00"
    header = b"MThd" + struct.pack(">IHHH", 6, 0, 1, ticks)
    return header + b"MTrk" + struct.pack(">I", len(track)) + track


C, D, E, F, G, A, B = 60, 62, 64, 65, 67, 69, 71
TUNES = [
    midi_tune([(E, 96), (G, 96), (A, 192), (G, 96), (E, 96), (D, 192), (C, 96), (D, 96), (E, 384)], 0),
    midi_tune([(A, 96), (C + 12, 96), (B, 96), (A, 96), (G, 192), (E, 192), (A, 384)], 73),
    midi_tune([(C, 48), (C, 48), (G, 96), (C, 48), (C, 48), (A, 96), (G, 192), (E, 192)], 48),
]


def build(tunes):
    offsets = []
    pos = 0
    for t in tunes:
        offsets.append(pos)
        pos += len(t)
    offsets.append(pos)  # end of the last clip
    out = struct.pack(">i", len(offsets))
    for o in offsets:
        out += struct.pack(">i", o)
    return out + b"".join(tunes)


if __name__ == "__main__":
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    path = os.path.join(root, "src", "main", "resources", "s.bin")
    with open(path, "wb") as f:
        f.write(build(TUNES))
    print(path)
