#!/usr/bin/env python3
"""Writes src/main/resources/d/fb.hy, read by BattleCanvas.loadNameData("fb").

Big-endian: byte N; N x UTF names; byte C; N x C short rows (the monsters of scripted fights,
by BattleCanvas.scriptedMonsterIds). Columns: 0 attack, 1 defence, 2 HP / 100, 3 -, 4 evade %, 5 speed,
6 crit %, 7 gauge threshold, 8 height px, 9 sprite id, 10 -, 11 level, 12..13 -, 14 damage % of
actions 11/12, 15 exp unit, 16 stones / 10, 17..19 drop item codes (-1 none).
"""
import os
import struct

from hy import utfs

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'd', 'fb.hy')

MONSTERS = [
    ('山妖', [14, 6, 1, 0, 5, 50, 5, 4800, 60, 401, 0, 2, 0, 0, 100, 2, 5, 300, -1, -1]),
    ('小妖', [12, 5, 1, 0, 5, 45, 5, 4800, 60, 403, 0, 1, 0, 0, 100, 2, 5, -1, -1, -1]),
]

data = utfs([name for name, row in MONSTERS])
data += struct.pack('>b', len(MONSTERS[0][1]))
for name, row in MONSTERS:
    data += b''.join(struct.pack('>h', v) for v in row)

with open(OUT, 'wb') as f:
    f.write(data)
