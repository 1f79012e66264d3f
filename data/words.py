# Writes /d/w.hy, read by ResourceTable.loadTables():
#   short n; n x (byte len; len x short glyphIndex)   the word table (ResourceTable.labels)
#   short glyphs; glyphs x 32 bytes                    the 16x16 1-bit font (ResourceTable.glyphData)
# Placeholder: 136 words of two glyphs each (word i uses glyphs 2i and 2i+1), 512 blank glyphs.
import os, struct

WORDS = 136
GLYPHS = 512

out = struct.pack(">h", WORDS)
for i in range(WORDS):
    out += struct.pack(">bhh", 2, 2 * i, 2 * i + 1)
out += struct.pack(">h", GLYPHS) + bytes(32 * GLYPHS)

path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "d", "w.hy")
os.makedirs(os.path.dirname(path), exist_ok=True)
open(path, "wb").write(out)
