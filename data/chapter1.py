# Writes chapter 1's data file /d/c1.hy and its blank tile sheet /m/t1. Sections, in the order the loaders
# read them (ResourceTable.loadMapData, loadMapLayers, loadActors, loadEffects, then Bonus.loadScripts):
# map:     byte music; short tileSize, columns, rows; UTF tileSheet; short startX, startY (pixels);
#          byte difficulty; byte encounterRate (a battle about once in that many steps, 0 none);
#          byte poolSize; poolSize x byte monster row of /d/fm.hy
# layers:  byte layers; layers x rows x columns short tile (-1 none); rows x columns byte (1 blocked)
# actors:  short count; count x (UTF sprite; short x, y; byte direction; boolean visible; short npcId,
#          chestId; byte rewardType, rewardItem, rewardSkill; short rewardCount; short eventId;
#          boolean hideOnReset, showOnReset)   (ids -1 = none; actors 0..6 are the party)
# effects: UTF overlaySprite; byte bars; bars x UTF sprite; byte preloads; preloads x UTF sprite
# scripts: scripts1.section()
import os, shutil, struct, sys

from hy import utf

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import scripts1

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
TILE, COLS, ROWS = 16, 60, 40


def at(col, row):                        # feet of an actor standing on that tile
    return col * TILE + 8, row * TILE + 12


start = at(10, 10)
# sprite, position, npcId, chestId, (rewardType, rewardItem, rewardSkill, rewardCount), eventId
actors = [("100", start, -1, -1, (0, 0, 0, 0), -1)] * 7            # the party, members 0..6
actors += [("110", at(15, 10), 1, -1, (0, 0, 0, 0), -1),           # NPC 1, talk = script 1
           ("120", at(10, 15), -1, 300, (3, 0, 0, 2), -1),         # chest 300: item 300 (group 3) x2
           ("130", at(10, 5), -1, -1, (0, 0, 0, 0), 2),            # event trigger, script 2
           ("110", at(5, 10), 3, -1, (0, 0, 0, 0), -1)]            # shop keeper, NPC 3, talk = script 3

blocked = [[1 if c in (0, COLS - 1) or r in (0, ROWS - 1) else 0 for c in range(COLS)] for r in range(ROWS)]
for c in range(5, 51):                   # a wall across the map below the chest
    blocked[25][c] = 1
for sprite, (x, y), npc, chest, reward, event in actors:
    if npc >= 0 or chest >= 0:           # NPCs and chests stand on blocked tiles
        blocked[y // TILE][x // TILE] = 1

out = struct.pack(">bhhh", 1, TILE, COLS, ROWS) + utf("/m/t1")
out += struct.pack(">hhbbb", start[0], start[1], 1, 30, 3) + bytes([0, 1, 2])

out += struct.pack(">b", 2)
out += b"".join(struct.pack(">h", 0) for r in range(ROWS) for c in range(COLS))
out += b"".join(struct.pack(">h", 0 if blocked[r][c] else -1) for r in range(ROWS) for c in range(COLS))
out += bytes(blocked[r][c] for r in range(ROWS) for c in range(COLS))

out += struct.pack(">h", len(actors))
for sprite, (x, y), npc, chest, reward, event in actors:
    out += utf(sprite) + struct.pack(">hhb?hhbbbhh??", x, y, 1, sprite != "100", npc, chest,
                                     reward[0], reward[1], reward[2], reward[3], event, False, False)

out += utf("127") + struct.pack(">b", 0) + struct.pack(">b", 1) + utf("127")
out += scripts1.section()

os.makedirs(os.path.join(RES, "m"), exist_ok=True)
os.makedirs(os.path.join(RES, "d"), exist_ok=True)
shutil.copyfile(os.path.join(RES, "u", "jt"), os.path.join(RES, "m", "t1"))
open(os.path.join(RES, "d", "c1.hy"), "wb").write(out)
