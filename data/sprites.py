# Writes the sprites /s/<id>.hy, read by ResourceTable.createAnimation(id), and a blank sheet /s/<id> for each:
#   UTF sheet; byte anims; anims x (byte frames; frames x (short sx, sy, w, h, ox, oy; byte ticks; byte hit))
# (ox, oy) is the point of the frame drawn at the sprite's position; hit 1 marks the impact frame.
# Placeholder: every sprite has 13 animations of two 16x16 frames, the second being the impact frame.
import os, shutil, struct

from hy import utf

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
IDS = (["100", "110", "120", "130",                # map actors: party, NPC, chest, event
        "127", "200", "222", "223", "301", "302", "303", "304", "401", "402", "403"]
       + [str(200 + m + 1) for m in range(7)])     # party battle sprites 201..207
ANIMS = 13


os.makedirs(os.path.join(RES, "s"), exist_ok=True)
for sid in IDS:
    out = utf("/s/" + sid) + struct.pack(">b", ANIMS)
    for a in range(ANIMS):
        out += struct.pack(">b", 2)
        for f in range(2):
            out += struct.pack(">hhhhhhbb", 0, 0, 16, 16, 8, 16, 3, f)
    open(os.path.join(RES, "s", sid + ".hy"), "wb").write(out)
    shutil.copyfile(os.path.join(RES, "u", "jt"), os.path.join(RES, "s", sid))
