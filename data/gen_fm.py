#!/usr/bin/env python3
"""Writes src/main/resources/d/fm.hy, read by BattleCanvas.loadFightData("fm").

Big-endian. Seven tables of `short rows; short cols; rows x cols short`: unitTable (random
monsters), dropTable (drop item codes by level band of ten), spareTable (unused),
hpCurve, attackCurve, defenseCurve, levelCurve; then levelBonus as `short rows` and per row
`short cols; cols x int`. A curve row is (a, b, c, d): (a(L-1)^2 + b(L-1) + c) / d; monsters use
row 7 (row 8 when MainGameCanvas.levelFlags[7] is set), monster exp uses levelCurve row 1.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'd', 'fm.hy')


def table(rows):
    b = struct.pack('>hh', len(rows), len(rows[0]) if rows else 0)
    for r in rows:
        b += b''.join(struct.pack('>h', v) for v in r)
    return b


def monster(speed, sprite):
    # 0..2 set from the curves, 3 -, 4 evade %, 5 gauge gain, 6 crit %, 7 gauge threshold,
    # 8 height px, 9 sprite id, 10..13 -, 14 damage % of actions 11/12
    return [0, 0, 0, 0, 5, speed, 5, 4800, 60, sprite, 0, 0, 0, 0, 100]


def curve(normal, strong):
    return [normal] * 8 + [strong]


data = table([monster(45, 401), monster(50, 402), monster(55, 403)])
data += table([[300, 301]] * 10)
data += table([])
data += table(curve([0, 20, 60, 1], [0, 30, 90, 1]))    # hpCurve: monster HP (column 2)
data += table(curve([0, 3, 12, 1], [0, 4, 16, 1]))      # attackCurve: monster attack (column 0)
data += table(curve([0, 2, 5, 1], [0, 3, 8, 1]))        # defenseCurve: monster defence (column 1)
data += table(curve([0, 5, 20, 1], [0, 6, 25, 1]))      # levelCurve: row 1 monster exp
data += struct.pack('>h', 9)
for r in range(9):
    data += struct.pack('>h', 10) + struct.pack('>10i', *([0] * 10))

with open(OUT, 'wb') as f:
    f.write(data)
