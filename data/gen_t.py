#!/usr/bin/env python3
"""Writes src/main/resources/d/t.hy, read by ItemTables.loadTasks("t").

Big-endian. The task names (ItemTables.taskNames, by task index) as glyph words: a byte count, then
per name a byte length and that many short glyph indexes. The hints of the same tasks are
Bonus.hints (/d/bs.hy).
"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'd', 't.hy')

TASKS = 3

data = struct.pack('>b', TASKS)
for i in range(TASKS):
    data += struct.pack('>b', 3) + struct.pack('>3h', 70 + 3 * i, 71 + 3 * i, 72 + 3 * i)

with open(OUT, 'wb') as f:
    f.write(data)
