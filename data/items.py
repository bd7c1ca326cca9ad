#!/usr/bin/env python3
"""Writes the item tables read by ItemTable.loadTable(path, set):
/i0 set 0 equipment, /i1 set 1 items (medicines, books, auxiliaries, materials, packs, key),
/i2 set 2 skills and buffs. Run from the repository root: python3 data/items.py

File: short rowCount, then per row: byte lead0; byte n + n booleans; byte n + n bytes (lead 1..n);
byte n + n shorts; byte n + n ints; byte n + n byte groups (byte len + bytes); byte n + n short
groups (byte len + shorts); byte n + n UTF strings; byte n + n tail bytes (t0 = layout for sets 1, 2).
Slot meanings are those of ItemTable.buildItem (Item field names in the comments).
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def row(lead0=0, flags=(), lead=(), shorts=(), ints=(), bgroups=(), sgroups=(), strings=(), tail=()):
    out = struct.pack('>b', lead0)
    out += struct.pack('>b', len(flags)) + bytes(1 if f else 0 for f in flags)
    out += struct.pack('>b', len(lead)) + b''.join(struct.pack('>b', v) for v in lead)
    out += struct.pack('>b', len(shorts)) + b''.join(struct.pack('>h', v) for v in shorts)
    out += struct.pack('>b', len(ints)) + b''.join(struct.pack('>i', v) for v in ints)
    out += struct.pack('>b', len(bgroups))
    for g in bgroups:
        out += struct.pack('>b', len(g)) + b''.join(struct.pack('>b', v) for v in g)
    out += struct.pack('>b', len(sgroups))
    for g in sgroups:
        out += struct.pack('>b', len(g)) + b''.join(struct.pack('>h', v) for v in g)
    out += struct.pack('>b', len(strings)) + b''.join(utf(s) for s in strings)
    out += struct.pack('>b', len(tail)) + b''.join(struct.pack('>b', v) for v in tail)
    return out


def write(name, rows):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('>h', len(rows)))
        for r in rows:
            f.write(r)


# ---------------------------------------------------------------- set 0: equipment
# type: 0 weapon, 1 helmet, 2 armour, 3 accessory, 4 shoes, 5 artifact
def equip(i, name, desc, type_, tier=1, quality=0, price=0, atk=(0, 0), hp=0, mp=0, defense=0, crit=0, dodge=0,
          hit=0, hp_pct=0, mp_pct=0, atk_pct=0, status=0, status_chance=0, status_turns=0, hero=0, resists=()):
    shorts = [i, price, price // 2, i,               # id, price, sellPrice, iconId
              atk[0], atk[1], hp, mp, defense,        # attackMin, attackMax, hpBonus, spiritBonus, defenseBonus
              crit, dodge, hit,                        # critBonus, dodgeBonus, hitBonus (1/100 %)
              hp_pct, mp_pct, atk_pct,                 # hpPercent, mpPercent, statPercent
              status_chance, status_turns, 1]          # statusChance, statusTurns, stackLimit
    return row(0, lead=[tier, quality], shorts=shorts, sgroups=[list(resists), []],
               strings=[name, desc], tail=[type_, status, hero, 0])  # type, statusType, requiredClass, setId


SET0 = [
    equip(0, '木剑', '普通的木剑', 0, 1, 0, 100, atk=(4, 8)),
    equip(1, '青锋剑', '淬毒的利剑', 0, 3, 2, 600, atk=(12, 18), crit=300, status=2, status_chance=30, status_turns=3),
    equip(2, '布帽', '粗布头巾', 1, 1, 0, 80, hp=20, defense=2),
    equip(3, '皮甲', '结实的皮甲', 2, 1, 1, 200, hp=40, defense=6),
    equip(4, '玉佩', '温润的玉佩', 3, 2, 1, 300, mp=20, crit=200),
    equip(5, '布鞋', '轻便的布鞋', 4, 1, 0, 80, dodge=150, defense=1),
    equip(6, '铁冠', '精铁头冠', 1, 4, 2, 500, hp=60, defense=8, resists=(20, 20, 20)),
    equip(7, '八卦镜', '上古神器', 5, 5, 4, 2000, hp=100, mp=50, defense=10, hp_pct=10),
]

# ---------------------------------------------------------------- set 1: items
# type (t0, also the layout): 0 recovery, 1 skill book, 2 auxiliary, 3 quest item/material, 4 journal, 5 pack


def medicine(i, name, desc, price, hp=(0, 0), mp=(0, 0), rage=(0, 0), revives=False, growth=False, consumed=True,
             target=0, tier=1, stats=(0, 0, 0, 0, 0, 0, 0)):
    # flags: revives, stackable (growth pill), consumed; lead: tier, targetMode, hp %, mp %, rage %
    # shorts: id, price, sellPrice, iconId, hpRestore, mpRestore, rageRestore,
    #         attackMin, attackMax, hpBonus, spiritBonus, defenseBonus, critBonus, dodgeBonus, stackLimit
    return row(0, flags=[revives, growth, consumed], lead=[tier, target, hp[0], mp[0], rage[0]],
               shorts=[i, price, price // 2, 20 + i, hp[1], mp[1], rage[1]] + list(stats) + [99],
               strings=[name, desc], tail=[0, 0])


def book(i, name, desc, price, skill, tier=1):
    return row(0, lead=[tier], shorts=[i, price, price // 2, 20 + i, skill], strings=[name, desc], tail=[1])


def auxiliary(i, name, desc, price, cures_stun=False, cures_poison=False, escapes=False, cures_blind=False,
              consumed=True, target=0):
    # flags: consumed, curesStun, stackable (cures poison), escapesBattle, curesBlind
    return row(0, flags=[consumed, cures_stun, cures_poison, escapes, cures_blind], lead=[1, target],
               shorts=[i, price, price // 2, 20 + i, 99], strings=[name, desc], tail=[2, 0])


def material(i, name, desc, price):
    return row(0, lead=[1], shorts=[i, price, price // 2, 20 + i, 999], strings=[name, desc], tail=[3])


def money_pack(i, name, desc, money, items=(), counts=(), equips=()):
    # L4: id, targetId, targetCount, rewardMoney, rewardExp; groups: item ids, item counts, equipment ids
    return row(0, shorts=[i, 0, 0, money, 0], sgroups=[list(items), list(counts), list(equips)],
               strings=[name, desc], tail=[4])


def level_pack(i, name, desc, tier, items=(), counts=(), equips=()):
    # L5: tier; id, iconId, targetId; groups as L4
    return row(0, lead=[tier], shorts=[i, 20 + i, 0], sgroups=[list(items), list(counts), list(equips)],
               strings=[name, desc], tail=[5])


SET1 = [
    medicine(0, '金创药', '恢复100点生命', 20, hp=(0, 100)),
    medicine(1, '大还丹', '恢复一半生命', 80, hp=(50, 0)),
    medicine(2, '回气丹', '恢复60点精气', 30, mp=(0, 60)),
    medicine(3, '还魂丹', '复活并恢复三成生命', 200, hp=(30, 0), revives=True),
    medicine(4, '九花玉露', '全体恢复150点生命', 150, hp=(0, 150), target=2),
    medicine(5, '怒气丹', '增加50点怒气', 60, rage=(0, 50)),
    medicine(6, '大力丸', '永久增加攻击', 500, growth=True, stats=(2, 2, 0, 0, 0, 0, 0)),
    medicine(7, '人参果', '永久增加生命', 500, growth=True, stats=(0, 0, 20, 0, 0, 0, 0)),
    book(8, '剑诀残篇', '习得技能:飞剑诀', 300, 1),
    book(9, '医经', '习得技能:回春术', 300, 3),
    auxiliary(10, '解毒散', '解除中毒', 30, cures_poison=True),
    auxiliary(11, '醒神香', '解除定身和目盲', 40, cures_stun=True, cures_blind=True),
    auxiliary(12, '遁地符', '脱离战斗', 100, escapes=True),
    material(13, '铁矿石', '打造用的材料', 10),
    material(14, '兽皮', '打造用的材料', 10),
    material(15, '灵芝', '珍贵的药材', 50),
    material(16, '玄铁', '稀有的材料', 200),
    material(17, '宝石', '闪亮的宝石', 300),
    medicine(18, '止血草', '恢复40点生命', 8, hp=(0, 40)),
    medicine(19, '清心丹', '恢复30点精气', 15, mp=(0, 30)),
    money_pack(20, '钱袋', '打开获得银两', 200),
    level_pack(21, '新手礼包', '3级可开启', 3, items=(0, 2), counts=(3, 2), equips=(3,)),
    material(22, '书信', '一封书信', 0),
    material(23, '令牌', '门派令牌', 0),
    material(24, '钥匙', '可以打开上锁的宝箱', 0),
]

# ---------------------------------------------------------------- set 2: skills and buffs
# type (t0 = layout): 0 attack, 1 support, 2 passive, 3 special (buffs)


def attack(i, name, desc, element=3, mp_cost=-10, scale=0, damage=0, hits=1, status=0, chance=0, turns=0,
           buffs=(), heroes=(), combo=False, tier=1, targets=1, rage_cost=0):
    # flags: pinned, canSteal, isHiddenFlag, isBoss, canMove, hasBackdrop, ranged, combo
    # lead: tier, targetMode, hitCount, castFrames, targetCount, statusType
    # shorts: id, iconId, mpCost, mpCostPercent, baseDamage, scale, hpCostPercent, hpCost, statusChance,
    #         statusTurns, rageCostPercent, rageCost, buffStacks, sureHit, effectY, effectValue
    # groups: buffIds (buff ids), itemIds (combo heroes); tail: type, costType, weaponType, armorType,
    #         hitEffect, castEffect, helmType
    return row(0, flags=[True, False, False, False, False, False, False, combo],
               lead=[tier, element, hits, 4, targets, status],
               shorts=[i, i, mp_cost, 0, damage, scale, 0, 0, chance, turns, 0, rage_cost, 0, 0, 0, 0],
               bgroups=[[]], sgroups=[list(buffs), list(heroes)], strings=[name, desc, ''],
               tail=[0, 0 if rage_cost == 0 else 1, 0, 0, 0, 0, 0])


def support(i, name, desc, element=0, mp_cost=-15, hp=(0, 0), mp=(0, 0), revives=False, buff_type=0, buffs=(),
            buff_turns=0, tier=1, targets=1):
    # flags: revives, pinned, canSteal, isHiddenFlag, isBoss, canMove, hasBackdrop
    # lead: tier, targetMode, hitCount, castFrames, targetCount, buffType, buffTurns
    # shorts: id, iconId, mpCost, mpCostPercent, baseDamage, scale, hpRestorePercent, hpRestore,
    #         mpRestorePercent, mpRestore, rageCostPercent, rageCost, buffStacks, hpCostPercent, hpCost, effectValue
    return row(0, flags=[revives, False, False, False, False, False, False],
               lead=[tier, element, 1, 4, targets, buff_type, buff_turns],
               shorts=[i, i, mp_cost, 0, 0, 0, hp[0], hp[1], mp[0], mp[1], 0, 0, 0, 0, 0, 0],
               bgroups=[[]], sgroups=[list(buffs), []], strings=[name, desc, ''], tail=[1, 0, 0, 0, 0, 0, 0])


def passive(i, name, desc, stats=(0, 0, 0, 0, 0, 0, 0, 0), series=(), tier=1):
    # flags: beneficial; lead: tier, triggerType, triggerChance, triggerTarget
    # shorts: id, iconId, mpCost, attackMin, attackMax, hpBonus, spiritBonus, defenseBonus, critBonus,
    #         dodgeBonus, hitBonus, hpPercent, mpPercent, statPercent, intervalPercent
    # groups: effectIds (resists), skillSeries (skill series)
    return row(0, flags=[True], lead=[tier, 0, 0, 0], shorts=[i, i, 0] + list(stats) + [0, 0, 0, 0],
               sgroups=[[], list(series)], strings=[name, desc, ''], tail=[2])


def buff(i, name, desc, stats=(0, 0, 0, 0, 0, 0, 0, 0), good=True, atk_pct=0, interval_pct=0):
    # flags: beneficial, enabled; lead: tier, triggerType, triggerChance, triggerTarget
    # shorts: id, iconId, mpCost, attackMin .. hitBonus (8), statPercent, intervalPercent; group: effectIds
    return row(0, flags=[good, True], lead=[1, 0, 0, 0], shorts=[i, i, 0] + list(stats) + [atk_pct, interval_pct],
               sgroups=[[]], strings=[name, desc], tail=[3])


SET2 = [
    attack(0, '横扫千军', '攻击全体敌人', element=5, mp_cost=-20, scale=-20),
    attack(1, '飞剑诀', '攻击一个敌人,有几率定身', mp_cost=-12, scale=50, status=1, chance=60, turns=2),
    attack(2, '毒龙钻', '攻击一个敌人,有几率中毒', mp_cost=-12, scale=30, status=2, chance=80, turns=3),
    support(3, '回春术', '恢复一人120点生命', mp_cost=-15, hp=(0, 120)),
    support(4, '战意', '全体攻击提升三回合', element=2, mp_cost=-25, buff_type=1, buffs=(81,), buff_turns=3),
    support(5, '起死回生', '复活一人并恢复三成生命', mp_cost=-40, hp=(30, 0), revives=True, tier=5),
    attack(6, '游鱼戏凤', '二人合击', element=5, mp_cost=-30, scale=100, heroes=(0, 1), combo=True, tier=5),
    attack(7, '阎罗苏生', '三人合击', element=5, mp_cost=-40, scale=150, heroes=(0, 1, 2), combo=True, tier=8),
    passive(8, '护体神功', '被动:生命+50,防御+5', stats=(0, 0, 50, 0, 5, 0, 0, 0), series=(8, 9)),
    passive(9, '护体神功二重', '被动:生命+100,防御+10', stats=(0, 0, 100, 0, 10, 0, 0, 0), tier=5),
]
# unused rows up to the buffs
SET2 += [buff(i, '', '', good=False) for i in range(len(SET2), 80)]
SET2 += [
    buff(80, '防御', '防御姿态', stats=(0, 0, 0, 0, 20, 0, 0, 0)),
    buff(81, '战意', '攻击提升', atk_pct=20),
]

if __name__ == '__main__':
    write('i0', SET0)
    write('i1', SET1)
    write('i2', SET2)
