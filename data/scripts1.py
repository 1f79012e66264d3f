# The script section of /d/c1.hy, read by Bonus.loadScripts:
#   short scripts; per script: short onceFlag (seen flag set at its end that keeps it from running
#   again, -1 none); short commands; per command: byte op; byte n; n x short; byte m; m x UTF
# Scripts: 0 the entry, 1 NPC 1's talk, 2 event 2, 3 NPC 3's talk (the shop).
import struct

from hy import utf

END, SAY, MOVE, ANIM, PAN, FLASH, WAIT, SHAKE, CHOICE, REWARD, BATTLE, STORY, CREDITS, GATE, SHOP, TASK, OPEN, PANEL = range(18)
LEADER, HERO, NPC, EVENT = -1, -2, 7, 9     # actor -1 = the leader; speaker -2 = the hero; actor indexes


def cmd(op, args=(), texts=()):
    return (struct.pack(">bb", op, len(args)) + b"".join(struct.pack(">h", a) for a in args)
            + struct.pack(">b", len(texts)) + b"".join(utf(t) for t in texts))


SCRIPTS = [
    (0, [cmd(WAIT, [10]),
         cmd(SAY, [HERO, 0], ["这里就是青石村了。"]),
         cmd(ANIM, [LEADER, 2]), cmd(WAIT, [8]), cmd(ANIM, [LEADER, 3]), cmd(WAIT, [8]),
         cmd(PAN, [600, 380, 8]),
         cmd(SAY, [HERO, 0], ["北边的山路上好像有什么东西。"]),
         cmd(PAN, [320, 180, 8]),
         cmd(MOVE, [NPC, 216, 172, 4]),
         cmd(SAY, [1, 0], ["你来了！有事就来找我。"]),
         cmd(MOVE, [NPC, 248, 172, 4]),
         cmd(TASK, [0, 1]),                                        # task 0 given (its hint: /d/bs.hy)
         cmd(END)]),
    (-1, [cmd(SAY, [1, 0], ["北边的山路最近不太平，要小心。"]),
          cmd(CHOICE, [2, 7], ["继续前行", "再等等"]),
          cmd(GATE, [5]),
          cmd(SAY, [1, 0], ["路已经为你打开了，去吧。"]),
          cmd(END),
          cmd(SAY, [1, 0], ["正版激活后才能继续前行。"]),            # 5: the gate refused
          cmd(END),
          cmd(SAY, [1, 0], ["想好了再来找我。"]),                  # 7
          cmd(END)]),
    (2, [cmd(SHAKE, [20, 4]),
         cmd(SAY, [HERO, 0], ["地面在震动……"]),
         cmd(FLASH, [16, EVENT], ["ffffff", "1", "ff0000", "1"]),
         cmd(SAY, [2, 0], ["此路不通，留下买路钱！"]),
         cmd(BATTLE, [0, 0, 1]),                                   # mode 0, /d/fb.hy rows 0 and 1
         cmd(PANEL, [0]),                                          # screen 15's wait panel, reward level 0
         cmd(SAY, [HERO, 0], ["总算把它们打退了。"]),
         cmd(REWARD, [300, 1]),
         cmd(OPEN, [0]),                                           # the upgrade screen's first level
         cmd(STORY, [0, 2], ["/l/2"]),                              # poems 0 and 1
         cmd(CREDITS, [0]),
         cmd(END)]),
    (-1, [cmd(SAY, [3, 0], ["客官，看看需要些什么？"]),
          cmd(SHOP),
          cmd(END)]),
]


def section():
    out = struct.pack(">h", len(SCRIPTS))
    for once, commands in SCRIPTS:
        out += struct.pack(">hh", once, len(commands)) + b"".join(commands)
    return out
