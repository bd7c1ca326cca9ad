"""Writes the world data into src/main/resources: the level file /s0 (scene 0 and scene 1), the maps
/m0 and /m1, the sprite archive /a, and the placeholder PNGs they name.
Formats: Window.loadLevel/readLevel, AnimFrames.load, SpriteData.readFromStream, TileMap.load.
Run: python3 data/world.py"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from png import write_png

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Ids owned by other areas (data/items.py, data/battle.py).
CHEST_ITEM = (1, 0)      # (kind 1 = set-1 item, id): the chest's item
CHEST_SILVER = 50
ROAMING_GROUP = 0        # enemy group of the roaming bandit on scene 0
BOSS_GROUP = 1           # enemy group of the scripted battle on scene 1

# Global script variables used by these scenes. Global 0 is the story progress: from 14 on
# (GameCanvas.zoneRange) flying needs the purchase; beating the chief reaches it.
G_STORY, G_INTRO, G_BOSS, G_ROAD, G_RESULT, G_RIDE = 0, 10, 11, 12, 13, 14

TILE = 16


def u8(v): return struct.pack('>B', v & 0xFF)
def s8(v): return struct.pack('>b', v)
def s16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v & 0xFFFF)
def s32(v): return struct.pack('>i', v)
def s64(v): return struct.pack('>q', v)
def utf(s):
    b = s.encode('utf-8')
    return u16(len(b)) + b


# ---- /a: 56 sprite sheets, each [s16 length][body] (SpriteData.loadSprites / readFromStream)
def sheet(image, rects, frames, anims):
    """rects: (x,y,w,h); frames: list of parts (rect, dx, dy); anims: list of [(frame, hold)]."""
    r = utf(image) + u8(0)
    r += s32(len(rects)) + b''.join(s32(x) + s32(y) + s32(w) + s32(h) for x, y, w, h in rects)
    r += u8(len(frames))
    for parts in frames:
        r += b'\0\0' + u8(len(parts))
        r += b''.join(u16(rect) + u16(0) + u16(dx) + u16(dy) for rect, dx, dy in parts)
    r += u8(len(anims))
    for steps in anims:
        r += b'\0' + u8(len(steps))
        r += b''.join(struct.pack('<H', frame | hold << 10) for frame, hold in steps)
        r += s16(0) + s16(0)
    return r


def plain(image, w, h, anim_count, hold=1):
    """One picture with its origin at the bottom centre, every animation shows it."""
    return sheet(image, [(0, 0, w, h)], [[(0, -(w // 2), -h)]], [[(0, hold)]] * anim_count)


HERO, NPC, ENEMY, PROP, CHEST, BOSS = 0, 1, 2, 3, 4, 5
SHEETS = {
    HERO: plain('/w_hero.png', 16, 24, 12),          # 0-3 stand U/D/L/R, 4-7 walk, 8-11 flying
    NPC: plain('/w_npc.png', 16, 24, 1),
    ENEMY: plain('/w_enemy.png', 16, 16, 1),
    PROP: plain('/w_prop.png', 8, 8, 4, hold=3),     # the spare prop: shown a moment, then hides
    # chest: animation 0 closed (whole box), 1 opened (only its lower half stays)
    CHEST: sheet('/w_chest.png', [(0, 0, 16, 16), (0, 8, 16, 8)],
                 [[(0, -8, -16)], [(1, -8, -8)]], [[(0, 1)], [(1, 1)]]),
    BOSS: plain('/w_boss.png', 24, 24, 1),
}
PNGS = {
    '/w_hero.png': (16, 24, (200, 40, 40), (90, 0, 0)),
    '/w_npc.png': (16, 24, (60, 90, 200), (0, 0, 90)),
    '/w_enemy.png': (16, 16, (120, 40, 160), (40, 0, 60)),
    '/w_prop.png': (8, 8, (255, 230, 0), None),
    '/w_chest.png': (16, 16, (170, 110, 40), (90, 50, 0)),
    '/w_boss.png': (24, 24, (150, 0, 0), (40, 0, 0)),
    '/w_floor.png': (16, 16, (90, 160, 70), None),             # floor
    '/w_wall.png': (16, 16, (130, 130, 130), (60, 60, 60)),  # wall
    '/w_door.png': (16, 16, (140, 90, 40), (70, 40, 10)),    # door
}
RESOURCES = sum(1 << i for i in SHEETS)


def write_archive():
    a = u16(56)
    for i in range(56):
        body = SHEETS.get(i, b'')
        a += s16(len(body)) + body
    return a


# ---- /m<id>: TileMap.load
def tile_map(columns, rows, walls, doors):
    """Floor everywhere (collision 4, so a flying hero can land), walls (collision 0), doors."""
    def layer(path, present):
        return u8(2) + utf(path) + b''.join(s16(0 if present(x, y) else -1)
                                             for y in range(rows) for x in range(columns))
    m = s16(columns) + s16(rows) + s16(TILE) + s16(TILE) + u8(4)
    m += layer('/w_floor.png', lambda x, y: True)
    m += layer('/w_wall.png', lambda x, y: (x, y) in walls)
    m += layer('/w_door.png', lambda x, y: (x, y) in doors)
    m += layer('/w_wall.png', lambda x, y: False)              # overhead layer, empty
    m += b''.join(s8(0 if (x, y) in walls else 4) for y in range(rows) for x in range(columns))
    return m


def border(columns, rows, openings=()):
    return set((x, y) for y in range(rows) for x in range(columns)
               if (x in (0, columns - 1) or y in (0, rows - 1)) and (x, y) not in openings)


# ---- bytecode (Window.runBranch / executeOp): every word is s16, an op is [len, opcode, operands]
def lit(v): return [0, v]
def sysv(i): return [1, i]
def glb(i): return [2, i]
def op(code, *parts):
    w = [x for p in parts for x in (p if isinstance(p, list) else [p])]
    return [2 * (1 + len(w)) + 1, code] + w       # odd length word: skipBlock and seeks agree
def eq(l, r): return [0] + l + [0] + r
def AND(*cs): return [1, len(cs)] + [x for c in cs for x in c]
TRUE = AND()
def block(*ops): return [0, len(ops)] + [x for o in ops for x in o]
def if_(cond, *ops):
    w = [0] + cond + block(*ops) + block()
    return [2 * (1 + len(w)) + 1, 4] + w
def body(*ops): return TRUE + [len(ops)] + [x for o in ops for x in o]

def say(text, speaker): return op(26, lit(text), lit(-1), lit(0), lit(speaker))
def narrate(text): return op(27, lit(0), lit(text))
def set_global(slot, v): return op(1, 2, slot, lit(v))
def hint(text, speaker): return op(67, lit(text), lit(-1), lit(speaker), lit(0))
def hide(sprite): return op(21, lit(sprite))
def block_fire(): return op(0, lit(-1))
def confirm(slot, text): return op(38, 2, slot, lit(text))
def change_scene(scene, x, y, direction): return op(25, lit(scene), lit(x), lit(y), lit(direction))
STOP = op(36, lit(0))
FIRE, GROUP = 18, 2      # system variables: key 5 newly pressed, touched sprite index


def battle(slot, group, caption, sub, x, y, no_escape, heal_after):
    flags = [0, 0, 1 if no_escape else 0, 0, 0, 0, 0, 0, 0, 1 if heal_after else 0]
    return op(63, 2, slot, lit(group), lit(caption), lit(sub), lit(x), lit(y), lit(0),
              *[lit(f) for f in flags])


# ---- level record (Window.readLevel) and sprites (AnimFrames.load)
VISIBLE, ACTIVE, HERO_FLAG, ENEMY_FLAG, CHEST_FLAG, PROP_FLAG, WARP_FLAG = 4, 8, 32, 2048, 4096, 16384, 524288


def sprite(kind, anim, flags, x, y, hit=(0, 0, 0, 0), params=()):
    b = u8(kind) + u8(anim) + s8(1) + s32(flags) + b'\0' + s16(x) + s16(y)
    b += b''.join(s16(v) for v in hit) + b''.join(s16(0) for _ in range(4))
    b += b''.join(s16(p) for p in params)
    return s16(len(b)) + b


def words(ws): return s16(2 * len(ws)) + b''.join(s16(x) for x in ws)


def level(strings, map_id, sprites, labels):
    lv = utf(strings[0]) + s16(map_id) + s8(1) + s64(RESOURCES)
    lv += s8(2) + s8(2) + s8(2)                            # sprite layers after map layer 2
    lv += s16(len(strings)) + b''.join(utf(s) for s in strings)
    lv += s16(len(sprites)) + b''.join(sprites)
    lv += s16(0)                                           # no timelines
    lv += s16(len(labels)) + b''.join(s8(len(ids)) + b''.join(s8(i) for i in ids) + words(code)
                                      for ids, code in labels)
    return lv


# Scene 0: 青石村, 20 x 16 tiles. Door on the east wall at tiles (19,3)-(19,4).
S0_COLS, S0_ROWS = 20, 16
S0_DOOR = {(19, 3), (19, 4)}
S0_NPC = (136, 48)       # stands on the wall cell (8,2)
S0_CHEST = (56, 144)     # stands on the wall cell (3,8)
S0_WALLS = border(S0_COLS, S0_ROWS, S0_DOOR) | {(8, 2), (3, 8)} | \
    set((x, y) for x in range(12, 16) for y in range(8, 11))          # a house
S0_STRINGS = ['青石村', '清晨，青石村。', '少侠，山贼又在村东的山道出没了！', '村长', '我这就去看看。', '少侠',
              '村口的箱子里有些盘缠，拿去用吧。', '村民', '往东出了村就是山道，小心山贼。',
              '村长说山贼在东边山道出没，去看看吧。', '山贼落荒而逃。']
S0_SPRITES = [
    sprite(HERO, 1, VISIBLE | ACTIVE | HERO_FLAG, 56, 72, params=[0]),                      # 0 hero
    sprite(NPC, 0, VISIBLE | ACTIVE, S0_NPC[0], S0_NPC[1], (-10, -24, 20, 26)),            # 1 villager
    sprite(CHEST, 0, VISIBLE | ACTIVE | CHEST_FLAG, S0_CHEST[0], S0_CHEST[1], (-10, -18, 20, 20),
           [CHEST_ITEM[0], CHEST_ITEM[1], 2, 0, CHEST_SILVER]),                            # 2 chest
    sprite(ENEMY, 0, VISIBLE | ACTIVE | ENEMY_FLAG, 232, 200, (-8, -16, 16, 16),
           [1, ROAMING_GROUP]),                                                            # 3 bandit
    sprite(PROP, 0, PROP_FLAG, 0, 0),                                                      # 4 spare prop
    sprite(PROP, 0, VISIBLE | WARP_FLAG, 312, 72, (-8, -12, 8, 16), [1, 40, 88, 3]),       # 5 door east
]
S0_LABELS = [
    ([1], body(if_(eq(glb(G_INTRO), lit(0)),
                   narrate(1), say(2, 3), say(4, 5), hint(9, 3), set_global(G_INTRO, 1)), STOP)),
    ([4], body(if_(AND(eq(sysv(GROUP), lit(1)), eq(sysv(FIRE), lit(1))),
                   say(6, 7), say(8, 7), block_fire()), STOP)),
    ([12], body(narrate(10), STOP)),
]

# Scene 1: 东山道, 12 x 16 tiles. Door on the west wall at tiles (0,4)-(0,5).
S1_COLS, S1_ROWS = 12, 16
S1_DOOR = {(0, 4), (0, 5)}
S1_CARTER = (40, 160)    # stands on the wall cell (2,9)
S1_WALLS = border(S1_COLS, S1_ROWS, S1_DOOR) | set((x, 11) for x in range(4, 11)) | {(2, 9)}
S1_STRINGS = ['东山道', '此山是我开，此树是我栽！', '山贼头目', '山贼头目', '', '头目败走，山道太平了。',
              '山道上杀气腾腾。', '少侠', '休得猖狂！', '客官，坐车回青石村吗？']
S1_SPRITES = [
    sprite(HERO, 1, VISIBLE | ACTIVE | HERO_FLAG, 40, 88, params=[0]),                      # 0 hero
    sprite(BOSS, 0, VISIBLE | ACTIVE, 136, 136, (-14, -26, 28, 30)),                       # 1 bandit chief
    sprite(PROP, 0, PROP_FLAG, 0, 0),                                                      # 2 spare prop
    sprite(PROP, 0, VISIBLE | WARP_FLAG, 4, 88, (-4, -16, 8, 24), [0, 288, 72, 2]),        # 3 door west
    sprite(NPC, 0, VISIBLE | ACTIVE, S1_CARTER[0], S1_CARTER[1], (-10, -24, 20, 26)),      # 4 carter
]
S1_LABELS = [
    ([0], body(if_(eq(glb(G_BOSS), lit(1)), hide(1)), STOP)),
    ([1], body(if_(eq(glb(G_ROAD), lit(0)), narrate(6), set_global(G_ROAD, 1)), STOP)),
    ([4], body(if_(AND(eq(sysv(GROUP), lit(1)), eq(sysv(FIRE), lit(1)), eq(glb(G_BOSS), lit(0))),
                   say(1, 2), say(8, 7), battle(G_RESULT, BOSS_GROUP, 3, 4, 88, 40, True, True)), STOP)),
    # the carter: yes -> op 25 back to the village, in front of the villager, facing up
    ([4], body(if_(AND(eq(sysv(GROUP), lit(4)), eq(sysv(FIRE), lit(1))),
                   confirm(G_RIDE, 9), if_(eq(glb(G_RIDE), lit(1)), change_scene(0, 136, 72, 0)), block_fire()),
               STOP)),
    ([12], body(set_global(G_BOSS, 1), set_global(G_STORY, 14), hide(1), narrate(5), STOP)),
]


def main():
    os.makedirs(OUT, exist_ok=True)
    def put(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    put('a', write_archive())
    put('m0', tile_map(S0_COLS, S0_ROWS, S0_WALLS, S0_DOOR))
    put('m1', tile_map(S1_COLS, S1_ROWS, S1_WALLS, S1_DOOR))
    # /s0 holds scene 0 (even id: right after the table) and scene 1 (odd id: skips offset[0]).
    s0 = level(S0_STRINGS, 0, S0_SPRITES, S0_LABELS)
    s1 = level(S1_STRINGS, 1, S1_SPRITES, S1_LABELS)
    put('s0', u16(1) + s32(len(s0)) + s0 + s1)
    for path, (w, h, rgb, edge) in PNGS.items():
        write_png(os.path.join(OUT, path[1:]), w, h, rgb, edge)


if __name__ == '__main__':
    main()
