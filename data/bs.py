# Writes /d/bs.hy, read by Bonus.loadNamesAndHints:
#   byte n; n x UTF chapter names (by chapter index); byte n; n x UTF NPC names (by speaker code);
#   byte n; n x UTF hints (by task index)
import os

from hy import utfs

CHAPTERS = ["", "第一章 青石村"] + [""] * 6
NPCS = ["", "村长", "山妖", "店主"] + [""] * 59
HINTS = ["去和村长说说话。", "去北边的山路看看。", "打开村里的宝箱。"] + [""] * 97


path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "d", "bs.hy")
os.makedirs(os.path.dirname(path), exist_ok=True)
open(path, "wb").write(utfs(CHAPTERS) + utfs(NPCS) + utfs(HINTS))
