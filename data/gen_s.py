#!/usr/bin/env python3
"""Writes src/main/resources/d/s.hy, read by ItemTables.loadSkills("s").

Big-endian. A table is a byte row count, then per row a byte length and that many shorts.
Order: skill table (ItemTables.skillStats), skill names (glyph words, skillNames),
skill ids per unit (unitSkillIds: heroes 3, pets 1, row 7 the special spell), then byte n and
n UTF description texts (one per skill, for selectSkill).
"""
import os

from hy import table, utfs

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'd', 's.hy')


def skill(target, cost, power, state):
    # target (-2 all allies, -1 one ally, 1 one enemy, 2 all enemies), MP cost and power % at
    # levels 1..3, effect sprite 127 (the shared effect) state 0, no caster animation (-1, 0),
    # -, level 1, state (-1 unknown, 0 seen, 1 learned)
    return [target] + cost + power + [127, 0, -1, 0, 0, 1, state]


SKILLS = [
    skill(1, [5, 6, 7], [150, 170, 200], 1),
    skill(2, [12, 14, 16], [90, 110, 130], -1),
    skill(-1, [10, 12, 14], [100, 130, 160], -1),
    skill(1, [6, 7, 8], [160, 180, 210], 1),
    skill(2, [14, 16, 18], [95, 115, 135], -1),
    skill(-2, [16, 18, 20], [80, 100, 120], -1),
    skill(1, [4, 5, 6], [130, 150, 170], 1),
    skill(1, [4, 5, 6], [130, 150, 170], 1),
    skill(2, [6, 7, 8], [80, 95, 110], 1),
    skill(-1, [5, 6, 7], [80, 100, 120], 1),
    skill(1, [4, 5, 6], [140, 160, 180], 1),
    skill(2, [0, 0, 0], [300, 300, 300], 1),
]
TEXTS = [
    '挥剑斩向一名敌人',
    '剑气如雨，攻击全部敌人',
    '以灵力为一名同伴疗伤',
    '长剑直刺一名敌人',
    '剑阵笼罩全部敌人',
    '为全体同伴疗伤',
    '扑咬一名敌人',
    '利爪撕裂一名敌人',
    '吐息攻击全部敌人',
    '为一名同伴疗伤',
    '猛撞一名敌人',
    '消耗灵气，重创全部敌人',
]

data = table(SKILLS)
data += table([[40 + 2 * i, 41 + 2 * i] for i in range(len(SKILLS))])
data += table([[0, 1, 2], [3, 4, 5], [6], [7], [8], [9], [10], [11]])
data += utfs(TEXTS)

with open(OUT, 'wb') as f:
    f.write(data)
