#!/usr/bin/env python3
"""Writes src/main/resources/d/i.hy, read by ItemTables.loadItems("i").

Big-endian, as java.io.DataInputStream reads it. A table is a byte row count, then per row a byte
length and that many shorts. Glyph words (names) are tables whose rows are glyph indexes.
Order: itemTable[0..3], itemDescs[0..3], itemTemplates, specialNames, attrBases,
memberNameIds (1 row), rules (1 row), UpgradeScreen.levelStatGains, shopList, skillList, equipList,
start units (1 row), start bag {id, count}, start special items {template, count},
then byte n and n UTF speaker names.
"""
import os

from hy import table, utfs

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'd', 'i.hy')


def words(n, first):
    # n two-glyph names on consecutive glyph indexes starting at first
    return [[first + 2 * i, first + 2 * i + 1] for i in range(n)]


ITEMS = [
    # equipment: price, icon, name, grade, success %, cost, stat kind, percent, flat; a kind of 6 or
    # above is BattleCanvas.sumProcRates's proc (6 crit, 7 extra turn, 9 slow, 10 damage over time) at
    # the percent
    [[100, 0, 0, 1, 100, 0, 0, 0, 8],
     [120, 1, 1, 1, 100, 0, 1, 0, 6],
     [150, 2, 2, 1, 90, 10, 2, 10, 0],
     [200, 3, 3, 2, 80, 20, 7, 10, 0],
     [200, 4, 4, 2, 80, 20, 9, 20, 0],
     [200, 5, 5, 2, 80, 20, 10, 20, 0]],
    # pet items: price, icon, name, stat kind (0 HP, 4 exp), amount
    [[50, 7, 0, 0, 20],
     [80, 8, 1, 4, 30]],
    # upgrade pills: price, icon, name, cost per use, stat kind, amount
    [[100, 14, 0, 10, 0, 10],
     [150, 15, 1, 10, 4, 50]],
    # consumables: price, icon, then (code, value) pairs: 9 HP, 10 MP
    [[20, 21, 9, 100],
     [30, 22, 10, 50],
     [60, 23, 9, 300, 10, 100]],
]
# special equipment: tab, rarity, icon, price, index, level, -, kind A, value A, kind B, value B, count
# (both kinds are drawn as InventoryScreen.statLabelIds indexes, so each must be 0..11)
TEMPLATES = [
    [0, 1, 0, 300, 0, 1, 0, 0, 5, 1, 2, 1],
    [1, 1, 1, 200, 1, 1, 0, 1, 4, 2, 20, 1],
    [2, 2, 2, 250, 2, 1, 0, 2, 30, 0, 3, 1],
    [3, 2, 3, 250, 3, 1, 0, 3, 20, 1, 3, 1],
    [4, 3, 4, 400, 4, 5, 0, 5, 5, 6, 2, 1],
    [5, 4, 5, 600, 5, 10, 0, 0, 10, 1, 5, 1],
]
# per unit: level-1 values of stat columns 0..9 (attack, defence, HP, MP, -, speed, crit %, -,
# evade %, -), then the gain per level of columns 0..3
HERO = [[20, 10, 200, 60, 0, 60, 5, 0, 5, 0, 4, 2, 30, 8],
        [16, 8, 160, 90, 0, 64, 8, 0, 8, 0, 3, 2, 25, 12]]
PET = [14, 8, 140, 40, 0, 55, 5, 0, 5, 0, 3, 2, 20, 5]
# exp curve a, b, c, d (exp from level L to L+1 = (a(L-1)^2 + b(L-1) + c) / d); body training
# cost base, cost step, HP and attack per level; pet grade %; start stones, start gold;
# equipment shop type (item id / 100 of equipList)
RULES = [5, 30, 40, 1, 100, 50, 20, 2, 2, 500, 1000, 6]
CELLS = [[2, 2, 20, 10], [3, 3, 30, 15], [4, 4, 40, 20],
         [6, 6, 60, 30], [8, 8, 80, 40], [10, 10, 100, 50]]

data = b''.join(table(t) for t in ITEMS)
data += table(words(4, 0) + words(2, 34)) + table(words(2, 8)) + table(words(2, 12)) + table(words(3, 16))
data += table(TEMPLATES) + table(words(6, 22))
data += table(HERO + [PET] * 5)
data += table([[1, 2, 3, 4, 5, 6, 7]])
data += table([RULES])
data += table(CELLS)
data += table([[300, 0], [301, 0], [302, 0], [0, 0], [1, 0], [2, 0], [3, 0], [4, 0], [5, 0], [100, 0], [200, 0]])
data += table([[300, 0], [301, 0]])
data += table([[600 + i, 0] for i in range(len(TEMPLATES))])
data += table([[0, 1, 2]])
data += table([[300, 5], [301, 3], [0, 1], [100, 2], [200, 1]])
data += table([[0, 1], [1, 1]])
names = ['肖云', '雪烟']
data += utfs(names)

with open(OUT, 'wb') as f:
    f.write(data)
