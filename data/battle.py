#!/usr/bin/env python3
"""Writes the battle data into src/main/resources. Run from the repository root: python3 data/battle.py

/EnemyTeam.bin  enemy groups, fixed 12-byte records: short count (1..5), count x short enemy id, zero padding
                (EnemyTeam.loadEnemyTeam reads record `group`).
/h              the 4 hero definitions in a row, as Hero.load reads them (GameCanvas.loadHeroes).
/Enemy.bin      the enemy definitions in a row, as Enemy.load reads them (EnemyTeam.createUnit reads up to
                record `enemy id`).
/bh<n>.bin, /be<n>.bin, /bfx.bin + .png   battle sprites (SpriteData format): heroes, enemies, effects.
All numbers big-endian; UTF = u2 length + UTF-8.
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from png import write_png  # noqa: E402

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def shorts(*values):
    return b''.join(struct.pack('>h', v) for v in values)


def short_list(values):
    return struct.pack('>b', len(values)) + shorts(*values)


# ---------------------------------------------------------------- heroes (Hero.load)
# growth: attack, defense (= max attack), hp, mp, speed (= defence), crit, dodge
# base: attack (min damage), defense (max damage), hp (int), mp, speed (defence), crit, dodge (1/100 %), rage,
#       hit rate (%), reduction (%), defenseScale (damage -= speed / defenseScale %), resists stun/poison/blind,
#       stun rate, stun turns, blind turns, poison turns, interval
def hero(name, title, side, growth, atk, hp, mp, speed, crit, dodge, skills, icon):
    out = utf(name) + utf(title)
    out += shorts(side, 1) + shorts(*growth)
    out += shorts(atk[0], atk[1]) + struct.pack('>i', hp)
    out += shorts(mp, speed, crit, dodge, 100)
    out += shorts(95, 0, 2)
    out += shorts(10, 10, 10, 0, 0, 0, 0, 0)
    out += short_list(skills) + short_list([-1] * 6)
    out += utf(icon) + struct.pack('>b', 32)
    return out


HEROES = [
    hero('任飞扬', '少年侠客', 0, (3, 4, 30, 10, 2, 20, 20), (20, 30), 220, 80, 10, 500, 500, [0, 1], 'bh0'),
    hero('莫问', '医家传人', 1, (2, 3, 24, 16, 2, 10, 30), (14, 22), 180, 120, 8, 300, 800, [3, 2], 'bh1'),
    hero('恋云裳', '剑舞佳人', 2, (3, 4, 26, 12, 2, 30, 20), (18, 28), 200, 100, 9, 800, 600, [4, 1], 'bh2'),
    hero('白猿', '灵兽', 3, (4, 4, 35, 5, 3, 10, 10), (24, 32), 300, 40, 12, 300, 300, [0], 'bh3'),
]

# Skills learned on level-up (GameCanvas.skillGrowth[side][level]); published in /tmp/notes/battle.md.
SKILL_GROWTH = {0: {2: 8, 5: 6}, 1: {3: 5}, 2: {4: 7}}


# ---------------------------------------------------------------- enemies (Enemy.load)
def enemy(name, level, atk, hp, speed, crit, dodge, exp, gold, money, skills=(), chances=(), items=(), item_pct=(),
          equips=(), equip_pct=(), steal_items=(), steal_equips=(), poison=(0, 0), icon='be0'):
    out = utf(name) + utf('')
    out += shorts(0, level, atk[0], atk[1]) + struct.pack('>i', hp)
    out += shorts(0, speed, crit, dodge, 100)        # mp and rage are set by Enemy.load
    out += shorts(90, 0, 2)                           # hit rate, reduction, defenseScale
    out += shorts(0, 0, 0)                            # resists stun, poison, blind
    out += shorts(0, 1, poison[0], max(1, poison[1]), 0, 1, 0)  # stun rate/turns, poison rate/turns, blind rate/turns, interval
    out += short_list(list(skills)) + short_list(list(chances))
    out += struct.pack('>i', exp) + shorts(gold, money)
    out += short_list(list(items)) + short_list(list(item_pct))     # set-1 drops and their %
    out += short_list(list(equips)) + short_list(list(equip_pct))   # set-0 drops and their %
    out += utf(icon) + struct.pack('>b', 32)
    out += short_list(list(steal_items)) + short_list(list(steal_equips))
    out += struct.pack('>?', False)
    return out


ENEMIES = [
    enemy('山贼', 1, (8, 14), 60, 4, 300, 300, 40, 20, 10, items=[0], item_pct=[50], equips=[0], equip_pct=[20],
          steal_items=[18], icon='be0'),
    enemy('野狼', 2, (10, 16), 80, 4, 500, 600, 50, 25, 10, items=[18], item_pct=[40], icon='be1'),
    enemy('山贼头目', 3, (15, 24), 300, 10, 500, 300, 120, 100, 50, skills=[2], chances=[30], items=[1], item_pct=[100],
          equips=[3], equip_pct=[100], icon='be2'),
    enemy('毒蛇', 3, (12, 18), 70, 5, 300, 800, 60, 30, 10, poison=(30, 3), items=[10], item_pct=[50], icon='be3'),
]

# ---------------------------------------------------------------- enemy groups (EnemyTeam.bin)
GROUPS = [
    [0],        # 0: a lone bandit (roaming enemy)
    [2],        # 1: the bandit chief (scripted battle)
    [0, 1],     # 2: bandit and wolf (roaming enemy)
    [2, 0, 0],  # 3: the chief with two bandits (scripted battle)
    [3, 3],     # 4: two snakes (poison)
]


def group_record(ids):
    rec = shorts(len(ids), *ids)
    return rec + b'\0' * (12 - len(rec))


# ---------------------------------------------------------------- sprites (SpriteData)
def sprite(name, image, rects, frames, cells):
    """rects: (x, y, w, h); frames: list of parts (rect, flags, dx, dy); cells: list of (frame, hold) lists."""
    out = utf('/' + image)
    out += struct.pack('>i', len(rects)) + b''.join(struct.pack('>iiii', *r) for r in rects)
    out += struct.pack('>B', len(frames))
    for parts in frames:
        out += b'\0\0' + struct.pack('>B', len(parts))
        out += b''.join(struct.pack('>HHHH', r, f, dx & 0xffff, dy & 0xffff) for r, f, dx, dy in parts)
    out += struct.pack('>B', len(cells))
    for cell in cells:
        out += b'\0' + struct.pack('>B', len(cell))
        out += b''.join(struct.pack('<H', hold << 10 | frame) for frame, hold in cell)
        out += shorts(0, 0)
    with open(os.path.join(OUT, name + '.bin'), 'wb') as f:
        f.write(out)


def unit_sprite(name, colour):
    """24x32 figure standing on its position; 11 animations (0 idle .. 10 item), 6 (dead) lies flat."""
    write_png(os.path.join(OUT, name + '.png'), 24, 32, colour, (0, 0, 0))
    cells = [[(0, 2), (0, 2)] for _ in range(11)]
    cells[6] = [(1, 2)]
    sprite(name, name, [(0, 0, 24, 32), (0, 20, 24, 12)], [[(0, 0, -12, -32)], [(1, 0, -12, -12)]], cells)


def effect_sprite():
    """Effects: animation 0 the target cursor, 1-3 the blind, stun and poison icons, the rest a flash."""
    write_png(os.path.join(OUT, 'bfx.png'), 16, 16, (255, 230, 80), (255, 255, 255))
    frames = [[(0, 0, -8, -24)], [(1, 0, -4, -8)], [(1, 0, -4, -44)]]
    cells = [[(1, 2), (1, 2)], [(2, 4)], [(2, 4)], [(2, 4)]] + [[(0, 2), (0, 2)] for _ in range(20)]
    sprite('bfx', 'bfx', [(0, 0, 16, 16), (0, 0, 8, 8)], frames, cells)


if __name__ == '__main__':
    with open(os.path.join(OUT, 'EnemyTeam.bin'), 'wb') as f:
        f.write(b''.join(group_record(g) for g in GROUPS))
    with open(os.path.join(OUT, 'h'), 'wb') as f:
        f.write(b''.join(HEROES))
    with open(os.path.join(OUT, 'Enemy.bin'), 'wb') as f:
        f.write(b''.join(ENEMIES))
    for i, colour in enumerate([(60, 90, 200), (60, 160, 90), (200, 90, 160), (230, 230, 230)]):
        unit_sprite('bh%d' % i, colour)
    for i, colour in enumerate([(160, 60, 40), (120, 120, 120), (200, 40, 40), (60, 140, 40)]):
        unit_sprite('be%d' % i, colour)
    effect_sprite()
